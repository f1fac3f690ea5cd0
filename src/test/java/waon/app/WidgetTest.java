/*
 * Drives the widget as the home screen would: a broadcast queues work, and work() runs
 * WidgetService.onHandleWork on its own thread. The RemoteViews that the work last pushed are then
 * inflated and read. setUp resets the screens and the JobIntentService enqueuer map, writes
 * settings with a one-second display time and creates a widget. The centre's notice and notice_tap
 * values choose the plain or the star layout. A text tap shows the balance, and a tap while it is
 * shown opens App.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import center.CenterServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import waon.core.Screen;
import waon.core.Storage;

import androidx.core.app.JobIntentService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** The widget, driven as the home screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    Context ctx = RuntimeEnvironment.getApplication();
    File props;
    String data;
    /**
     * Replaced on each work() call, so text() and star() read the latest service.
     */
    WidgetApp.WidgetService service;

    @Before
    public void setUp() throws Exception {
        Screen.reset();
        // JobIntentService keeps the first test's job scheduler; each test has its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        props = new File(Host.center(), "center.properties");
        data = new String(Files.readAllBytes(props.toPath()), "UTF-8");
        Host.chip();
        Host.bind();
        // WGT_IC_DISP_SEC 1 lets the shown balance clear within the waits below.
        Host.write(new File(ctx.getFilesDir(), "ini.txt"), new String(Files.readAllBytes(new File("src/main/assets/ini.txt").toPath()),
                "UTF-8").replace("WGT_IC_DISP_SEC=5", "WGT_IC_DISP_SEC=1"));
        shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(WidgetApp.class, R.layout.widget_kanji_zandaka_layout);
    }

    /** Runs the widget's queued work as the job scheduler would, off the main thread. */
    void work(String action) {
        service = Robolectric.buildService(WidgetApp.WidgetService.class).create().get();
        // A fresh service on each call; waiting for the thread to end ensures views is set before
        // it is read.
        Thread job = new Thread(() -> service.onHandleWork(new Intent(action)));
        job.start();
        Host.waitFor(() -> !job.isAlive());
    }

    /** The text of the views that the work last pushed to the widget. */
    String text() {
        return text(service);
    }

    String text(WidgetApp.WidgetService from) {
        // Applying the RemoteViews inflates them, which is how the pushed text is read back.
        return ((TextView) from.views.apply(ctx, null).findViewById(R.id.widgetTextView)).getText().toString();
    }

    boolean star() {
        return service.views.getLayoutId() == R.layout.widget_kanji_zandaka_hoshi_layout;
    }

    @Test
    public void updateFollowsTheCentreNotice() throws Exception {
        new WidgetApp().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
        // The update broadcast queues job 1000 rather than doing the work itself.
        assertEquals(1000, ctx.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        work(null);
        View view = service.views.apply(ctx, null);
        assertTrue(!star() && view.findViewById(R.id.widgetTextView).hasOnClickListeners()
                && view.findViewById(R.id.widgetImageView).hasOnClickListeners());
        // notice 1 from the centre switches the widget to the star layout.
        Host.write(props, data.replace("notice=2", "notice=1"));
        work(null);
        assertTrue(star());
        // App has drawn its screens in this process: the widget still neither waits nor shows anything in it.
        Host.start(true);
        String top = Host.at("TOP");
        CenterServer.stop();
        // With the server stopped, a text tap and an update both return within three seconds and
        // leave the text empty, and App's TOP screen is unchanged.
        work("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
        long start = System.currentTimeMillis();
        work(null);
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertEquals("", text());
        assertEquals(top, Host.at("TOP"));
        Host.stop();
    }

    @Test
    public void textTapShowsTheBalanceThenOpensTheApp() throws Exception {
        work(null);
        work("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
        // With the default block the text holds the balance and the points; a second tap while it
        // is shown starts App, and the first text clears after one second.
        assertEquals("¥12,345\n\nP230", text());
        WidgetApp.WidgetService shown = service;
        work("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
        assertEquals(App.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        Host.waitFor(() -> text(shown).isEmpty());

        // This block gives the balance alone, and an empty block shows the padded unreadable text
        // twice.
        Host.chip("2000.00=00003039000000E60000010203010000");
        work("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
        assertEquals("¥12,345", text());
        WidgetApp.WidgetService plain = service;
        Host.waitFor(() -> text(plain).isEmpty());
        Host.chip("2000.00=");
        work("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
        assertEquals("読み取れません          \n\n読み取れません          ", text());
    }

    @Test
    public void imageTapAsksTheCentreOnlyAfterTheLimitAndNotOnTheStar() throws Exception {
        Host.write(props, data.replace("notice_tap=1", "notice_tap=2"));
        work(null);
        Host.write(props, data);
        // Right after an access an image tap pushes nothing; with the last success date set far
        // back it asks the centre and gets the star.
        work("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK");
        assertNull(service.views);
        Storage.putValue(ctx, "CNT_ACCSESS_SUCCESS_DATE", "20200101000000", 14);
        work("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK");
        assertTrue(star());
        Storage.putValue(ctx, "CNT_ACCSESS_SUCCESS_DATE", "20200101000000", 14);
        // With notice_tap 2 the same tap pushes nothing again.
        Host.write(props, data.replace("notice_tap=1", "notice_tap=2"));
        work("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK");
        assertNull(service.views);
        // 12:01:30 minus 12:00:00 is 90 seconds, returned as 90000 milliseconds.
        assertEquals(90000, WidgetApp.computeTimeDifference("20261216120130", "20261216120000"));
    }

    @Test
    public void settingsThatCannotBeLoadedClearTheText() throws Exception {
        work(null);
        work("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
        // A settings file of one line cannot be loaded, and the next update clears the text.
        Host.write(new File(ctx.getFilesDir(), "ini.txt"), "EMM_FILE_TYPE=02\n");
        work(null);
        assertEquals("", text());
    }
}
