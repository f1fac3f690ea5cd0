package waon.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import center.CenterServer;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import waon.core.Screen;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Does the host's part for App under Robolectric: the chip, the centre, the FeliCa services. */
public final class Host {

    public static ActivityController<App> controller;

    /** Writes the sample chip with the given blocks ("SSSS.BB=hex") replaced and holds it to the reader. */
    public static File chip(String... blocks) throws IOException {
        Map<String, String> lines = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File("stubs/chip/sample.txt").toPath())) {
            if (!line.startsWith("#")) {
                lines.put(line.substring(0, 7), line);
            }
        }
        for (String block : blocks) {
            lines.put(block.substring(0, 7), block);
        }
        File file = File.createTempFile("chip", ".txt");
        Files.write(file.toPath(), lines.values());
        System.setProperty("felica.chip", file.getPath());
        return file;
    }

    /** Serves a copy of the centre stand-in's sample data and returns the copy's folder. */
    public static File center() throws IOException {
        File dir = Files.createTempDirectory("center").toFile();
        for (File file : new File("stubs/center/data").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        CenterServer.start(dir);
        return dir;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Installs the FeliCa package, binds the two stand-ins and starts App as Android does. */
    public static App start(boolean felicaInstalled) {
        Application app = RuntimeEnvironment.getApplication();
        App.tradeAuthCode = null;
        if (felicaInstalled) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.felicanetworks.mfc";
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        bind();
        // Warms the view classes up, so that App's binding arrives within the 500 ms its worker waits.
        Robolectric.buildActivity(android.app.Activity.class).setup();
        controller = Robolectric.buildActivity(App.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Does the host's part for the two FeliCa stand-ins: binding one gives its service. */
    public static void bind() {
        Application app = RuntimeEnvironment.getApplication();
        Felica felica = Robolectric.buildService(Felica.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, Felica.class),
                new ComponentName(app, Felica.class), felica.onBind(null));
        FSC fsc = Robolectric.buildService(FSC.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FSC.class),
                new ComponentName(app, FSC.class), fsc.onBind(null));
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; " + (Screen.current == null ? null : Screen.current.screenId) + " " + workerState() + " shows:\n" + text(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the worker waits in the screen with the id, drawn; returns what it shows. */
    public static String at(String id) {
        waitFor(() -> Screen.current != null && (id == null || id.equals(Screen.current.screenId)) && workerState() == Thread.State.WAITING);
        return text();
    }

    /** Waits until the worker waits in a screen that shows the text; returns what it shows. */
    public static String shows(String text) {
        waitFor(() -> text().contains(text) && workerState() == Thread.State.WAITING);
        return text();
    }

    /** Waits until the worker has ended. */
    public static void ended() {
        waitFor(() -> workerState() == null || workerState() == Thread.State.TERMINATED);
    }

    public static Thread.State workerState() {
        Thread worker = worker();
        return worker == null ? null : worker.getState();
    }

    /** Ends the worker, whatever it waits for, so that the next test starts alone. */
    public static void stop() throws InterruptedException {
        for (Thread worker = worker(); worker != null && worker.isAlive(); worker.join(100)) {
            worker.interrupt();
        }
    }

    private static Thread worker() {
        try {
            Field field = App.class.getDeclaredField("workerThread");
            field.setAccessible(true);
            return (Thread) field.get(null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the view that shows the text, in the root layout or the given view. */
    public static void tap(View in, String text) {
        ArrayList<View> found = new ArrayList<>();
        (in == null ? App.getRootLayout() : in).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text + " not shown", found.size() > 0);
        View view = found.get(0);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Clicks the current screen's button of the key. */
    public static void press(int key) {
        App.getRootLayout().findViewWithTag(key).performClick();
    }

    /** The texts and image codes that the root layout shows, one a line. */
    public static String text() {
        StringBuilder out = new StringBuilder();
        if (App.getRootLayout() != null) {
            dump(App.getRootLayout(), out);
        }
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
