/*
 * Tests the inquiry and usage menus that App offers from its top screen, with the centre server
 * answering history, balance and version requests. pick() starts App, selects a menu item on
 * Launcher and returns the text of the screen expected next. storeIni() writes a changed settings
 * file where App reads it. opens() makes a view intent for a URL resolvable, so the page App opens
 * can be read back. The chip is reset and center.properties read before each test, so each case
 * writes a changed copy from the original text.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import center.CenterServer;

import framework.core.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import waon.core.MessageDialog;
import waon.core.Storage;

import java.io.File;
import java.nio.file.Files;

/** The inquiry and usage screens, reached from the top screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class TradeHistoryTest {

    Context ctx = RuntimeEnvironment.getApplication();
    File center;
    File props;
    /**
     * Unchanged center.properties text; every change is written from it, so changes never add up.
     */
    String data;

    @Before
    public void setUp() throws Exception {
        center = Host.center();
        props = new File(center, "center.properties");
        data = new String(Files.readAllBytes(props.toPath()), "UTF-8");
        Host.chip();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** Starts App and picks the menu item; returns what its screen shows. */
    static String pick(int item, String id) {
        Host.start(true);
        Host.at("TOP");
        Launcher.instance.selectMenu(item);
        return Host.at(id);
    }

    /** Stores a settings file with the given lines changed, as the centre would have sent it. */
    void storeIni(String from, String to) throws Exception {
        // Every occurrence of from is replaced; an empty to removes the line, as inquiryMenu does
        // with the KDFMZS line.
        Host.write(new File(ctx.getFilesDir(), "ini.txt"),
                new String(Files.readAllBytes(new File("src/main/assets/ini.txt").toPath()), "UTF-8").replace(from, to));
    }

    static void opens(String url) {
        // Robolectric starts an activity only for a resolvable intent, so the URL is registered
        // with a browser entry; getNextStartedActivity then yields that intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void inquiryMenu() throws Exception {
        // Without the KDFMZS line the inquiry screen lists no ご案内 item.
        storeIni("KDFMZS=ご案内\n", "");
        String shown = pick(5, "KMGZ10");
        assertTrue(shown, shown.contains("電話で問い合わせ") && shown.contains("利用規約") && shown.contains("FAQ"));
        assertFalse(shown.contains("ご案内"));

        // Button 1 shows MSG_KMMZ3R, and closing it returns to KMGZ10.
        Host.press(1);
        Host.shows(Storage.getMessage("MSG_KMMZ3R"));
        Host.press(1);
        Host.at("KMGZ10");
        // Buttons 6 and 4 open the FAQ and service rule URLs from the settings, each registered
        // first so its view intent is started.
        opens(Storage.getSetting("FAQ_SITE_URL"));
        Host.press(6);
        Host.at("KMGZ10");
        assertEquals(Storage.getSetting("FAQ_SITE_URL"), shadowOf(Host.controller.get()).getNextStartedActivity().getDataString());
        opens(Storage.getSetting("SERVICE_RULE_SITE_URL"));
        Host.press(4);
        Host.at("KMGZ10");
        assertEquals(Storage.getSetting("SERVICE_RULE_SITE_URL"), shadowOf(Host.controller.get()).getNextStartedActivity().getDataString());

        // Button 2 opens KMGC00, and 戻る on KMGZ10 goes back to TOP.
        Host.press(2);
        assertTrue(Host.at("KMGC00").contains("[KMGC00]"));
        Host.press(0);
        Host.at("KMGZ10");
        Host.tap(null, "戻る");
        Host.at("TOP");
    }

    @Test
    public void inquiryMenuFromTheStartWithItsSubmenuAndUnknownType() throws Exception {
        // Adding KDFMZQ after KDFMZS gives the inquiry screen a submenu; with flags 2 App shows
        // KMGZ10 at start.
        storeIni("KDFMZS=ご案内\n", "KDFMZS=ご案内\nKDFMZQ=利用規約\n");
        Host.chip(StartTest.control(0, 0, 2, 1, "01", StartTest.CARD));
        Host.start(true);
        Host.at("KMGZ10");
        Host.press(5);
        assertTrue(Host.at("KMG410").contains("[KDFBZ4]"));
        Host.press(0);
        Host.at("KMGZ10");
        // Closing the submenu leaves KMGZ10 with header image KDFBZ6.
        assertEquals("KDFBZ6", MessageDialog.headerImage);
        // Card type 04 matches no known type, so button 4 shows the code KMMZZZ and App ends.
        Util.cardType = "04";
        Host.press(4);
        Host.shows("(KMMZZZ)");
        Host.press(1);
        Host.ended();
    }

    @Test
    public void usageMenuNeedsAnUnlockedReadableCard() throws Exception {
        // With this block menu 4 stays on TOP; with an empty 2000.00 block menu 4 shows
        // MSG_KMMZ3U.
        Host.chip("1000.00=00000000010101011234567890123456");
        pick(4, "TOP");
        Host.chip("2000.00=");
        Host.start(true);
        Host.at("TOP");
        Launcher.instance.selectMenu(4);
        Host.shows(Storage.getMessage("MSG_KMMZ3U"));
        Host.press(1);
        Host.at("TOP");
    }

    @Test
    public void cardHistoryInRingOrderWithSplitRowsAndPoints() {
        // Rows appear oldest first with [KDFBZ1] between them and values signed and grouped in
        // thousands; the points part lists the total and the expiring points.
        pick(4, "KMGZ12");
        Host.press(1);
        String shown = Host.at("KMG300");
        String rows = "2026/12/05 09:41\nチャージ\n+810\n[KDFBZ1]\n2026/12/09 12:05\nお支払い\n-1,000\n[KDFBZ1]\n"
                + "2026/12/09 12:05\nチャージ\n+3,000\n[KDFBZ1]\n2026/12/10 18:20\nお支払い\n-4,000\n";
        assertTrue(shown, shown.contains(rows));
        assertTrue(shown, shown.contains("ポイント数\n230ﾎﾟｲﾝﾄ\n") && shown.contains("2027年10月末日まで有効\n150ﾎﾟｲﾝﾄ"));
        assertFalse(shown.contains("KDFM0O"));
        Host.press(0);
        Host.at("TOP");
    }

    @Test
    public void cardHistoryStopsAtABlankEntryAndKnowsNoHistoryAndStoppedCards() throws Exception {
        // A blank 3000.00 entry ends the history, so rows after it, such as -4,000, are not shown.
        Host.chip("3000.00=00000000000000000000000000000000");
        pick(4, "KMGZ12");
        Host.press(1);
        String shown = Host.at("KMG300");
        assertTrue(shown, shown.contains("+3,000") && !shown.contains("-4,000"));

        // With this block, button 1 shows MSG_KMMZ34 instead of the history, and closing it
        // returns to KMGZ12.
        Host.chip("2000.00=00003039000000E60000010100010000");
        pick(4, "KMGZ12");
        Host.press(1);
        Host.shows(Storage.getMessage("MSG_KMMZ34"));
        Host.press(1);
        Host.at("KMGZ12");

        // With this block button 1 returns to TOP, and button 4 on KMGZ12 also leads back to TOP.
        Host.chip("2000.00=00003039000000E61F41010103010000");
        pick(4, "KMGZ12");
        Host.press(1);
        Host.at("TOP");
        Launcher.instance.selectMenu(4);
        Host.at("KMGZ12");
        Host.press(4);
        Host.at("TOP");
    }

    @Test
    public void centreHistoryPages() throws Exception {
        // Each page holds page_size rows of history.txt, and the centre sets next_flg while rows
        // remain, so the first page shows only 次へ and the last only 前へ.
        pick(4, "KMGZ12");
        Host.press(2);
        String shown = Host.at("KMG310");
        assertTrue(shown, shown.contains("-540") && shown.contains("2026/11/28 08:30") && shown.contains("次へ") && !shown.contains("前へ"));
        Host.press(1);
        shown = Host.at("KMG310");
        assertTrue(shown, shown.contains("+5,000") && shown.contains("-880") && shown.contains("前へ") && !shown.contains("次へ"));

        // A failed page request shows MSG_KMMZ35; once the server is back, button 0 retries and
        // shows the same page.
        CenterServer.stop();
        Host.press(2);
        Host.shows(Storage.getMessage("MSG_KMMZ35"));
        CenterServer.start(center);
        Host.press(0);
        assertTrue(Host.at("KMG310").contains("+5,000"));

        // A leading 0 in the card list makes the card unknown, so the centre answers err_cd
        // KMMZ36, shown as MSG_KMMZ36, and button 1 leaves for TOP.
        Host.write(props, data.replace("cards=", "cards=0"));
        Host.press(2);
        Host.shows(Storage.getMessage("MSG_KMMZ36"));
        Host.press(1);
        Host.at("TOP");
    }

    @Test
    public void balanceReadShowsTheCentresAnswerUntilItsTimeout() throws Exception {
        // The one-second timeout lets KMGX12 return to TOP by itself.
        storeIni("WAON_CARD_RESULT_TIMEOUT=30", "WAON_CARD_RESULT_TIMEOUT=1");
        pick(4, "KMGZ12");
        Host.press(3);
        Host.at("KMGX10");
        Host.press(1);
        String shown = Host.at("KMGX12");
        // The centre sends the history newest first and cuts it at balance_rows, so the older
        // 2026/12/01 row is not shown.
        assertTrue(shown, shown.contains("12,345WAON") && shown.contains("230ﾎﾟｲﾝﾄ") && shown.contains("2027年3月末日まで有効"));
        assertTrue(shown, shown.contains("2026/12/10 18:20\nお支払い\n540\n") && !shown.contains("2026/12/01"));
        Host.at("TOP");

        Launcher.instance.selectMenu(4);
        Host.at("KMGZ12");
        Host.press(3);
        Host.at("KMGX10");
        Host.press(1);
        Host.at("KMGX12");
        // Button 0 leaves KMGX12 before its timeout.
        Host.press(0);
        Host.at("TOP");
        // The stopped timer no longer returns to the menu.
        Launcher.instance.selectMenu(4);
        Host.at("KMGZ12");
        // Waiting past the one-second timeout shows that KMGZ12 stays open.
        Thread.sleep(1500);
        Host.at("KMGZ12");
    }

    @Test
    public void balanceReadFailuresAndCancel() throws Exception {
        pick(4, "KMGZ12");
        Host.press(3);
        Host.at("KMGX10");
        // A card missing from the list gives result_cd 02 and MSG_KMMZ73; renaming the balance.
        // keys leaves no balance, so read_status is NG and MSG_KMMZ74 follows.
        String[][] cases = { { "cards=", "cards=0", "MSG_KMMZ73" }, { "balance.", "old.", "MSG_KMMZ74" } };
        for (String[] c : cases) {
            Host.write(props, data.replace(c[0], c[1]));
            Host.press(1);
            Host.shows(Storage.getMessage(c[2]));
            Host.press(1);
            Host.at("KMGX10");
        }
        // A stopped server shows MSG_KMMZ3V, and KMGX10 stays open afterwards.
        CenterServer.stop();
        Host.press(1);
        Host.shows(Storage.getMessage("MSG_KMMZ3V"));
        Host.press(1);
        Host.at("KMGX10");
    }

    @Test
    public void cardDetailsForBothTypes() throws Exception {
        // Kind 01 shows the WAON details page; kind 02 shows the JMB page with its own number.
        pick(4, "KMGZ12");
        Host.press(4);
        String shown = Host.at("KMGD00");
        assertTrue(shown, shown.contains("[KDFSD0]") && shown.contains("入金額の上限は50,000円です。") && shown.contains("6900123456789012")
                && shown.contains("1234") && shown.contains("ﾓﾊﾞｲﾙWAON発行者") && !shown.contains("JMB"));
        Host.chip(StartTest.control(0, 0, 0, 1, "02", StartTest.CARD));
        pick(4, "KMGZ12");
        Host.press(4);
        shown = Host.at("KMGD00");
        assertTrue(shown, shown.contains("[KDFSD1]") && shown.contains("0123456789") && shown.contains("ﾓﾊﾞｲﾙJMB WAON発行者"));
    }
}
