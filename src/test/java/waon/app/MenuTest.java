/*
 * Runs App under Robolectric against a fresh copy of the centre's sample data and a rewritten
 * sample chip for each test. The tests check the menu popup, the back key, the deep link through
 * BrowserHook, leaving the app during a centre call, the retry prompt, and the scrolling text
 * view. Each test starts App through Host, drives it with taps, clicks and key events, and waits
 * with Host.at or Host.shows until the worker settles on a screen. tearDown interrupts the worker,
 * so no test leaves one running.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import center.CenterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import waon.core.Storage;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/** The menu, the back key, the deep link, pausing and retrying. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    Context ctx = RuntimeEnvironment.getApplication();
    App app;

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The centre serves a copy of its data, so a test that stops it or changes its files
        // leaves the sample untouched.
        Host.center();
        // With no blocks given, the sample chip goes to the reader unchanged. A test that needs
        // other blocks calls Host.chip again before starting App.
        Host.chip();
    }

    /**
     * The popup is read back as the latest one shown. When the key opens nothing new, this returns
     * the earlier popup, which is what the last check of the first test relies on.
     */
    PopupWindow menuKey() {
        app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * found.get(0) throws when no view shows the text, so each call also asserts that the caption
     * is present.
     */
    static TextView caption(PopupWindow popup, String text) {
        ArrayList<View> found = new ArrayList<>();
        popup.getContentView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    @Test
    public void menuPicksItemsFromAnyScreenThatAllowsIt() {
        app = Host.start(true);
        Host.at("TOP");
        PopupWindow popup = menuKey();
        assertTrue(popup.isShowing());
        for (String item : new String[] { "チャージ", "お客さまメニュー", "WAONポイント", "お問い合わせ", "WAON利用状況", "TOPへ" }) {
            caption(popup, item);
        }
        Host.tap(popup.getContentView(), "WAON利用状況");
        Host.at("KMGZ12");
        Host.tap(null, "ﾒﾆｭｰ");
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Host.tap(popup.getContentView(), "チャージ");
        // The charge screen shows its own code as an image description, so its text contains
        // [KMG100].
        assertTrue(Host.at("KMG100").contains("[KMG100]"));
        Host.press(0);
        Host.at("TOP");

        // A touch while the menu shows only closes it; a screen without the menu soft key has none.
        popup = menuKey();
        // The touch is consumed by closing the menu, so dispatchTouchEvent returns true and
        // nothing underneath gets it.
        assertTrue(app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertFalse(popup.isShowing());
        popup = menuKey();
        Host.tap(popup.getContentView(), "お問い合わせ");
        Host.at("KMGZ10");
        // On KMGZ10 the menu key opens no popup, so the latest one is still the one closed a line
        // earlier.
        assertEquals(popup, menuKey());
    }

    @Test
    public void pointItemFollowsModeAndPoints() throws Exception {
        // With this block in place the point item is drawn grey, and its row has no click listener
        // to pick it.
        Host.chip("1000.00=0000000001000100" + StartTest.CARD);
        app = Host.start(true);
        Host.at("TOP");
        PopupWindow popup = menuKey();
        TextView point = caption(popup, "WAONポイント");
        assertEquals(Color.GRAY, point.getCurrentTextColor());
        assertFalse(((View) point.getParent()).hasOnClickListeners());

        // A control block built by StartTest.control with mode "02" makes the same item read
        // JALマイル.
        Host.chip(StartTest.control(0, 0, 0, 1, "02", StartTest.CARD));
        app = Host.start(true);
        Host.at("TOP");
        caption(menuKey(), "JALマイル");
    }

    @Test
    public void backClosesScreensAndEndsOnTheTop() {
        app = Host.start(true);
        Host.at("TOP");
        Host.tap(menuKey().getContentView(), "お問い合わせ");
        Host.at("KMGZ10");
        // Back on KMGZ10 returns to the top. Back while the menu shows only closes the menu, and
        // back on the top ends the worker and finishes App.
        app.onBackPressed();
        Host.at("TOP");
        Host.tap(null, "ﾒﾆｭｰ");
        app.onBackPressed();
        Host.at("TOP");
        app.onBackPressed();
        Host.ended();
        assertTrue(app.isFinishing());
    }

    @Test
    public void deepLinkSendsTheTradeAuthCode() {
        app = Host.start(true);
        Host.at("TOP");
        // App is paused and stopped first, as it would be while the browser is in front.
        Host.controller.pause().stop();
        // This text parses as a URI with no query, so no trade auth code is picked up.
        Robolectric.buildActivity(BrowserHook.class, new Intent(Intent.ACTION_VIEW, Uri.parse("trade_auth_code=TA0001"))).create();
        assertNull(App.tradeAuthCode);
        // The code is taken from its query parameter among the others.
        Robolectric.buildActivity(BrowserHook.class, new Intent(Intent.ACTION_VIEW, Uri.parse("waonapp://trade?a=1&trade_auth_code=TA0001&b=2"))).create();
        assertEquals("TA0001", App.tradeAuthCode);
        Host.controller.restart().start().resume();
        Host.shows("ご注文の認証が終わりました。");
        Host.press(1);
        Host.at("TOP");
    }

    @Test
    public void leavingDuringTheBalanceReadCancelsIt() throws Exception {
        app = Host.start(true);
        Host.at("TOP");
        Host.tap(menuKey().getContentView(), "WAON利用状況");
        Host.at("KMGZ12");
        Host.press(3);
        Host.at("KMGX10");
        CenterServer.stop();
        // A bare socket on the centre's port accepts the call but does not answer, so the balance
        // read is still under way when App pauses.
        try (ServerSocket slow = new ServerSocket(CenterServer.PORT)) {
            Host.press(1);
            Socket call = slow.accept();
            Host.at("KMGX11");
            Host.controller.pause();
            // The 500 arrives only after the pause. post then throws, and the worker is seen back
            // on KMGX10.
            call.getOutputStream().write("HTTP/1.1 500 X\r\nContent-Length: 0\r\n\r\n".getBytes());
            call.close();
            Host.at("KMGX10");
        }
    }

    @Test
    public void refusedOrAcceptedRetry() {
        app = Host.start(true);
        Host.at("TOP");
        Host.tap(menuKey().getContentView(), "WAON利用状況");
        Host.at("KMGZ12");
        // With the centre stopped, the request fails and the retry prompt MSG_KMMZ35 shows.
        CenterServer.stop();
        Host.press(2);
        Host.shows(Storage.getMessage("MSG_KMMZ35"));
        // Key 0 refuses and stays on KMGZ12. Key 1 later accepts, and the retry lands on TOP with
        // the trade auth code cleared.
        Host.press(0);
        Host.at("KMGZ12");
        Host.press(2);
        Host.shows(Storage.getMessage("MSG_KMMZ35"));
        App.tradeAuthCode = "TA0001";
        Host.press(1);
        Host.at("TOP");
        assertNull(App.tradeAuthCode);
    }

    @Test
    public void scrollingTextLoopsFromTheRightEdge() {
        ScrollingTextView view = new ScrollingTextView(ctx);
        view.setText("WAONのお知らせ、WAONのお知らせ");
        view.layout(0, 0, 100, 40);
        // Neither 0 nor -2 is taken, and the rate reads 3 afterwards.
        view.setSpeedRate(0);
        view.setSpeedRate(-2);
        assertEquals(3, view.getSpeedRate());
        assertEquals(View.INVISIBLE, view.getVisibility());
        view.startScrolling();
        assertEquals(View.VISIBLE, view.getVisibility());
        // After a long idle, two computeScroll calls put the text at -100, the right edge of the
        // 100-pixel view.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(600));
        view.computeScroll();
        view.computeScroll();
        assertEquals(-100, view.getScrollX());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(600));
        view.computeScroll();
        // A second long idle has moved the text leftwards again, so scrollX is no longer negative.
        assertTrue(view.getScrollX() >= 0);
    }
}
