/*
 * Drives App's start under Robolectric against the local centre server, one start path per test.
 * Each test shapes the chip's control block with control(), the centre's data folder with ini()
 * and pack(), and stored values through Storage. It then calls Host.start and follows the screens
 * until the top screen or the end. Stored versions and settings are read back to show which files
 * App kept. setUp takes the centre folder from Host.center(), resets the chip and empties the
 * password store; tearDown stops Host after each test.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import center.CenterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import waon.core.PasswordStore;
import waon.core.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** App's start-up paths, as Android starts App. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Sixteen-digit card number used in most control blocks; TradeHistoryTest reuses it.
     */
    static final String CARD = "1234567890123456";
    File center;
    Context ctx = RuntimeEnvironment.getApplication();

    /** The control block: status, result code, flags, registered, card kind, card number. */
    static String control(int status, int result, int flags, int registered, String kind, String card) {
        // Every field is fixed-width upper-case hex, so a result given in decimal is written in
        // hex: control(0, 8002, 0, 1, "01", CARD) gives 00, 1F42, 00, 01, then 01, the kind 01, 00
        // and the card after "1000.00=".
        return String.format("1000.00=%02X%04X%02X%02X01%s00%s", status, result, flags, registered, kind, card);
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Each test takes the centre folder anew and writes its ini.txt, packs or
        // center.properties there before starting App.
        center = Host.center();
        Host.chip();
        PasswordStore.store(null);
    }

    /** A pack of the shipped slot's images under another version. */
    static void pack(File dest, int slot, String version) throws Exception {
        // Copies the shipped pack of the slot, writing a "version" entry first and leaving out the
        // shipped one, so the centre's packVersion, which reads the entry named version, sees the
        // given version.
        File shipped = new File("src/main/assets/image" + slot + ".zip");
        dest.getParentFile().mkdirs();
        try (ZipFile in = new ZipFile(shipped); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {
            out.putNextEntry(new ZipEntry("version"));
            out.write(version.getBytes());
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                if (!entry.getName().equals("version")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(in.getInputStream(entry).readAllBytes());
                }
            }
        }
    }

    /**
     * Shipped settings with INI_VER and EMM_FILE_TYPE replaced and extra appended; ini("10202",
     * "02", "") gives a type-02 file one step above the shipped 10201.
     */
    static String ini(String version, String type, String extra) throws Exception {
        return new String(Files.readAllBytes(new File("src/main/assets/ini.txt").toPath()), "UTF-8")
                .replace("INI_VER=10201", "INI_VER=" + version).replace("EMM_FILE_TYPE=02", "EMM_FILE_TYPE=" + type) + extra;
    }

    /**
     * Checks the message, presses button 1 to close it and expects App to have ended.
     */
    static void endsAfter(String shown, String message) {
        assertTrue(shown, shown.contains(message));
        Host.press(1);
        Host.ended();
    }

    @Test
    public void registeredCardReachesTheTopScreen() {
        Host.start(true);
        String shown = Host.at("TOP");
        assertTrue(shown, shown.contains("[KDFSZ1]") && shown.contains("ﾒﾆｭｰ"));
    }

    @Test
    public void flagsOrZeroCardGoThroughTheVersionCheckAndStart() throws Exception {
        // A block with flags 2 and a block with a zero card both lead to KMGZ10 first; button 0
        // then goes on to TOP, and each loop starts App again.
        for (String block : new String[] { control(0, 0, 2, 1, "01", CARD), control(0, 0, 0, 1, "01", "0000000000000000") }) {
            Host.chip(block);
            Host.start(true);
            assertTrue(Host.at("KMGZ10").contains("[KDFSZA]"));
            Host.press(0);
            Host.at("TOP");
        }
    }

    @Test
    public void newerIniAndPacksFromTheCentreAreStoredAndKept() throws Exception {
        // The centre's newer() compares the digits after the first: for the ini 0202 = 202 is
        // above 0201 = 201, so the ini and the slot-2 pack at 10203 are both offered.
        Host.write(new File(center, "02/ini.txt"), ini("10202", "02", "\nKDFMZA=新しい窓口\n"));
        pack(new File(center, "02/image2.zip"), 2, "10203");
        Host.chip(control(0, 0, 2, 1, "01", CARD));
        Host.start(true);
        // The line appended to ini.txt is already shown on KMGZ10 in the same start.
        assertTrue(Host.at("KMGZ10").contains("新しい窓口"));
        // A second start with the plain block reaches TOP, and the new versions and the setting
        // are still stored.
        Host.chip();
        Host.start(true);
        Host.at("TOP");
        assertEquals("10202", Storage.getImageVersion(ctx, 0));
        assertEquals("10203", Storage.getImageVersion(ctx, 2));
        assertEquals("新しい窓口", Storage.getSetting("KDFMZA"));
    }

    @Test
    public void versionCheckFailuresEndTheApp() throws Exception {
        Host.chip(control(0, 0, 2, 1, "01", CARD));
        File props = new File(center, "center.properties");
        String data = new String(Files.readAllBytes(props.toPath()), "UTF-8");
        // Without soft_ver the centre's answer has no soft_ver_result line, since null values are
        // dropped, and App ends with MSG_KMMZ33.
        Host.write(props, data.replace("soft_ver=1000", ""));
        Host.start(true);
        endsAfter(Host.at("MSG"), Storage.getMessage("MSG_KMMZ33"));

        Host.write(props, data);
        // The centre still offers INI_VER 102020, as 02020 = 2020 is above 0201 = 201; App ends
        // with the same message and keeps 10201 in slot 0.
        Host.write(new File(center, "02/ini.txt"), ini("102020", "02", ""));
        Host.start(true);
        endsAfter(Host.at("MSG"), Storage.getMessage("MSG_KMMZ33"));
        assertEquals("10201", Storage.getImageVersion(ctx, 0));

        // With the server stopped the version check cannot connect, and App ends with MSG_KMMZ31.
        CenterServer.stop();
        Host.start(true);
        endsAfter(Host.at("MSG"), Storage.getMessage("MSG_KMMZ31"));
    }

    @Test
    public void newerAppVersionOpensTheUpdatePageAndEnds() throws Exception {
        File props = new File(center, "center.properties");
        // soft_ver 1001 is above the app's 1000, the rule that rules() checks with
        // isUpdateRequired.
        Host.write(props, new String(Files.readAllBytes(props.toPath()), "UTF-8").replace("soft_ver=1000", "soft_ver=1001"));
        Intent update = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=waon.app"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Registering a store activity for the market intent makes the view intent resolvable, so
        // App can start it and the test can compare its data URI.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(update, store);
        Host.chip(control(0, 0, 2, 1, "01", CARD));
        App app = Host.start(true);
        endsAfter(Host.at("MSG"), Storage.getMessage("MSG_KMMZ3A"));
        assertEquals(update.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(app.isFinishing());
    }

    @Test
    public void unregisteredCardShowsLeave() throws Exception {
        Host.chip(control(0, 0, 0, 0, "01", CARD));
        Host.start(true);
        assertTrue(Host.at("LEAVE").contains("[LEAVE]"));
        Host.press(0);
        Host.ended();
    }

    @Test
    public void deviceChangeShowsTheDecryptedPasswordPageOnce() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key bytes are 0 to 15 and IV bytes 0x10 to 0x1F; "4711" pads to one 16-byte block, so
        // the hex is 32 characters and is stored at that width.
        byte[] key = new byte[16], iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) i;
            iv[i] = (byte) (0x10 + i);
        }
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal("4711".getBytes())) {
            hex.append(String.format("%02x", b));
        }
        Storage.putValue(ctx, "KISHUHEN_ONETIMEPWD", hex.toString(), hex.length());
        // Result 8002 leads to the password page KMG412 instead of KMGZ10.
        Host.chip(control(0, 8002, 0, 1, "01", CARD));
        Host.start(true);
        Host.at("KMG412");
        assertTrue(PasswordStore.isStored());
        // After the page is shown the stored value is overwritten with spaces, so it appears only
        // once.
        assertEquals("         ", Storage.getValue(ctx, "KISHUHEN_ONETIMEPWD"));
        // Rules of the decryption: a wrong key gives nothing.
        assertEquals("4711", PasswordStore.decrypt(hex.toString(), key, iv));
        assertNull(PasswordStore.decrypt(hex.toString(), iv, iv));

        // With the store emptied and the value blanked, the next start goes to KMGZ10.
        PasswordStore.store(null);
        Host.start(true);
        Host.at("KMGZ10");
    }

    @Test
    public void errorsBeforeTheCardIsUsedEndTheApp() throws Exception {
        // Host.start(false) ends with MSG_KMMZ3G and finishes App.
        App app = Host.start(false);
        endsAfter(Host.at("MSG"), Storage.getMessage("MSG_KMMZ3G"));
        assertTrue(app.isFinishing());
        // Status 2, 3 and 7 and a block with no data each end with their message; status 7 and the
        // empty block share MSG_KMMZ32.
        String[][] cases = { { control(2, 0, 0, 1, "01", CARD), "MSG_KMMZ3E" }, { control(3, 0, 0, 1, "01", CARD), "MSG_KMMZ2O" },
            { control(7, 0, 0, 1, "01", CARD), "MSG_KMMZ32" }, { "1000.00=", "MSG_KMMZ32" } };
        for (String[] c : cases) {
            Host.chip(c[0]);
            Host.start(true);
            endsAfter(Host.at("MSG"), Storage.getMessage(c[1]));
        }
        // Result 8001 still returns an App, but it ends with no screen left current.
        Host.chip(control(0, 8001, 0, 1, "01", CARD));
        assertTrue(Host.start(true) != null);
        Host.ended();
        assertNull(waon.core.Screen.current);
    }

    @Test
    public void connectConfirmationComesFirst() {
        // Setting 0 puts the connect confirmation first: button 1 goes on to TOP, and on the
        // second start button 0 ends App.
        Storage.putValue(ctx, "CONNECT_CONFIRM_SETTING", "0", 1);
        Host.start(true);
        Host.at("MSG");
        Host.press(1);
        Host.at("TOP");
        Host.start(true);
        Host.at("MSG");
        Host.press(0);
        Host.ended();
    }

    @Test
    public void cardOfTheOtherTypeSwapsTheSets() throws Exception {
        // The centre holds a type-03 ini and packs 1 to 5, all 10301. App sends type-02 versions,
        // and "10201".substring(1, 3) is 02, not 03, so newer() offers every file.
        Host.write(new File(center, "03/ini.txt"), ini("10301", "03", ""));
        for (int slot = 1; slot <= 5; slot++) {
            pack(new File(center, "03/image" + slot + ".zip"), slot, "10301");
        }
        // Kind 02 makes App switch to type 03 and fetch that set, while the type-02 set is kept
        // under 02/ in the files folder.
        Host.chip(control(0, 0, 0, 1, "02", CARD));
        Host.start(true);
        Host.at("TOP");
        assertEquals("03", waon.core.Session.cardType);
        assertEquals("10301", Storage.getImageVersion(ctx, 0));
        assertEquals("10301", Storage.getImageVersion(ctx, 5));
        assertTrue(new File(ctx.getFilesDir(), "02/image5.zip").exists());
        assertEquals("03", Storage.getSetting("EMM_FILE_TYPE"));
    }

    @Test
    public void olderStoredPacksGiveWayToTheShippedOnes() throws Exception {
        // Stored slot 2 at 10105 is older than the shipped 10201; stored slot 3 at 10205 is newer.
        pack(new File(ctx.getFilesDir(), "image2.zip"), 2, "10105");
        pack(new File(ctx.getFilesDir(), "image3.zip"), 3, "10205");
        Host.start(true);
        Host.at("TOP");
        // Slot 2 falls back to the shipped version, while slot 3 keeps the stored one.
        assertEquals("10201", Storage.getImageVersion(ctx, 2));
        assertEquals("10205", Storage.getImageVersion(ctx, 3));
    }

    @Test
    public void rules() {
        // Only an app version above 1000 needs an update.
        assertTrue(Updater.isUpdateRequired("1001"));
        assertFalse(Updater.isUpdateRequired("1000"));
        // putValue fits the value to the width: longer values are cut and shorter ones padded with
        // spaces.
        Storage.putValue(ctx, "V", "123456", 4);
        assertEquals("1234", Storage.getValue(ctx, "V"));
        Storage.putValue(ctx, "V", "12", 4);
        assertEquals("12  ", Storage.getValue(ctx, "V"));
    }
}
