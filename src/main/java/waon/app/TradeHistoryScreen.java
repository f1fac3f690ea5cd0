/*
 * Drives a set of card screens chosen by screen id: a help menu, a card menu, paged trade history
 * built either from the history records held on the card or from server pages, a card-read flow
 * that ends on a balance screen, and a card detail page. Each id builds its layout in the
 * constructor and handles its keys in onButtonPressed and onBackPressed. Paging works through
 * loops in the card menu's key handler, which show a new instance for each page until a page
 * handler sets the static pageIndex to -1 or the app is terminated. Static fields carry the page
 * index, the fetched data, the error code and the cancel flag between these instances, so each
 * page screen reads what the loop or the read thread stored before it was shown.
 */
package waon.app;

import framework.core.CardData;
import framework.core.CardInfo;
import framework.core.CardReader;
import framework.core.Config;
import framework.core.DateValue;
import framework.core.MessageScreen;
import framework.core.RequestParams;
import framework.core.Screen;
import framework.core.Server;
import framework.core.Util;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen whose id decides both its layout and its key handling. Ids are compared with ==, so
 * callers must pass the same literal strings used here.
 */
public class TradeHistoryScreen extends Screen {

    /**
     * Set only on the balance screen. Its task closes the reader and returns to the menu when the
     * configured timeout passes, so every way off that screen cancels it.
     */
    private Timer timeoutTimer;
    /**
     * Previous screen id, captured when the confirm, reading, balance and detail screens are
     * built.
     */
    public static String lastScreenId = "";
    /**
     * Read thread of the reading screen. cancelFetch interrupts it and clears this field.
     */
    private Thread fetchThread;
    /**
     * Current page, shared by the page loops and the page screens. A value of -1 ends a loop.
     */
    private static int pageIndex;
    /**
     * Set by the server page screen from next_flg, and checked again when its next key is pressed.
     */
    private static boolean hasNextPage;
    /**
     * Outcome of a card read: null after a successful read, otherwise the error code to show.
     * Reset to null before each read.
     */
    private static String errorCode = "";
    /**
     * Set by cancelFetch so that the confirm screen's handler stops once the reading screen has
     * closed.
     */
    private static boolean cancelled;
    /**
     * Trade table shown by the page and balance screens. It is filled by buildTradeTable, by each
     * server page, or by the read thread.
     */
    private static Hashtable<String, String> tradeData;

    public TradeHistoryScreen(String id) {
        super(id);
        timeoutTimer = null;
        fetchThread = null;

        // The START id opens the help menu and sets the shared message header image for the
        // screens that follow.
        if (id == "START") {
            MessageScreen.headerImage = "KDFBZ6";
            screenId = "KMGZ10";
        }
        else {
            screenId = id;
        }

        // Buttons 4 to 6 appear only when their config keys exist. Their handlers are in
        // onButtonPressed.
        if (screenId == "KMGZ10") {
            int drawPos = drawHeader("KDFBZ6", 0, 0);
            drawImage("KDFSZA", 0, drawPos);

            addButton(1, "KDFMZA", "KDFMZB", "");
            addButton(2, "KDFMZ3", "KDFMZ4", "");
            addButton(3, "KDFMZG", "KDFMZH", "");

            if (Config.contains("KDFMZQ")) {
                addButton(4, "KDFMZQ", "", "");
            }

            if (Config.contains("KDFMZS")) {
                addButton(5, "KDFMZS", "", "");
            }

            if (Config.contains("KDFMZU")) {
                addButton(6, "KDFMZU", "", "");
            }

            addButton(0, "KDFM0I", "KDFM0J", "");
            focusIndex = 1;
            setSoftKeys("戻る", "");
        }

        // The card menu closes itself at once, before drawing anything, when the app is locked or
        // when card info fails to load.
        if (screenId == "KMGZ12") {
            MessageScreen.headerImage = "KDFBZ7";

            if (Util.isLocked()) {
                close();
                return;
            }

            new CardInfo("KMGZ12").show();
            if (!CardInfo.isLoaded()) {
                close();
                return;
            }

            int drawPos = drawHeader("KDFBZ7", 0, 0);
            drawImage("KDFSX5", 0, drawPos);

            addButton(1, "KDFMZ6", "KDFMZ7", "");
            addButton(2, "KDFMZJ", "KDFMZK", "");
            addButton(3, "KDFMZO", "", "");
            addButton(4, "KDFMZP", "", "");
            addButton(0, "KDFM00", "KDFM01", "");
            focusIndex = 1;
            setSoftKeys("ﾒﾆｭｰ", "");
        }

        // Card history page. Its layout uses the shared tradeData and pageIndex that the loop set
        // before this instance was shown.
        if (screenId == "KMG300") {
            drawHistoryPage(tradeData, pageIndex);
        }

        if (screenId == "KMG310") {
            // String.valueOf turns a missing flag into "null", which is not "0", so only an
            // explicit "0" marks the last page.
            if (String.valueOf(tradeData.get("next_flg")).equals("0")) {
                hasNextPage = false;
            }
            else {
                hasNextPage = true;
            }

            int titleY = drawHeader("KDFBZ7", 0, 0);
            int headY = drawImage("KDFS3A", 0, titleY);
            // drawHeader gives the y below the header and drawImage gives the height drawn, so
            // their sum is the next y.
            int drawPos = titleY + headY;

            int drawStartY = drawPos + 25;
            int lineY = drawImage("KDFBZ1", 0, drawStartY);
            drawPos = drawStartY + lineY;

            drawTradeRows(screenId, tradeData, drawPos);

            // Buttons by case. When more pages exist, next is shown and focused, plus previous
            // when not on page 0. On the last page at page 0 only back is shown, and it takes
            // focus. On a later last page, previous is shown and focused.
            if (hasNextPage) {
                // 次ボタンのみ
                addButton(1, "KDFM09", "KDFM0A", "");
                focusIndex = 1;
                if (pageIndex != 0) {
                    // 前ボタンと次ボタン
                    addButton(2, "KDFM0C", "KDFM0D", "");
                }
            }
            else {
                if (pageIndex == 0) {
                    focusIndex = 0;
                }
                else {
                    addButton(2, "KDFM0C", "KDFM0D", "");
                    focusIndex = 2;
                }
            }

            addButton(0, "KDFM00", "KDFM01", "");
            setSoftKeys("ﾒﾆｭｰ", "");
        }

        if (screenId == "KMGX10") {
            drawConfirmScreen();
        }

        if (screenId == "KMGX11") {
            String[] frameCodes = { "KDFEA000", "KDFEA001", "KDFEA002",
                    "KDFEA003", "KDFEA004", "KDFEA005", "KDFEA006",
                    "KDFEA007", "KDFEA008", "KDFEA009" };
            lastScreenId = Screen.previousScreenId;
            int drawPos = drawHeader("KDFBZ7", 0, 0);
            // The animation's returned height places the cancel button 25 below it, centred
            // horizontally.
            int scrollY = drawPos + drawAnimation(frameCodes, 200, drawPos);

            addButtonAt(1, "KDFCX6", "", "",
                    getScreenWidth() / 2, scrollY + 25);

            addButton(0, "KDFM0I", "", "");
            focusIndex = 1;
            setSoftKeys("戻る", "");

            // Reads the card off the UI thread. Every outcome closes this reading screen, which
            // hands control back to the confirm screen's handler; that handler then shows the
            // balance or the error.
            fetchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Short pause before the read. An interrupt here ends the thread without
                        // closing the screen, because the code that interrupts it closes the
                        // screen itself.
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        return;
                    }

                    int result = CardReader.read();
                    // A read cancelled meanwhile only closes its screen, leaving errorCode and
                    // tradeData to the next read.
                    if (Thread.currentThread().isInterrupted()) {
                        close();
                        return;
                    }
                    // Nonzero read results map to error codes. Results 5 and 6 each have their own
                    // code, and any other nonzero value gets a general one.
                    if (result != 0) {
                        if (result == 5) {
                            errorCode = "KMMZ3U";
                        }
                        else if (result == 6) {
                            errorCode = "KMMZ3V";
                        }
                        else {
                            errorCode = "KMMZ72";
                        }
                        close();
                        return;
                    }

                    // A finished read still fails unless the reader's result code is "01" and
                    // isSuccess holds. Only then is the result parsed into tradeData, with
                    // errorCode left null.
                    if (!"01".equals(CardReader.resultCode)) {
                        errorCode = "KMMZ73";
                        close();
                        return;
                    }

                    if (CardReader.isSuccess()) {
                        CardReader.parseResult();
                        tradeData = CardReader.getResult();
                        close();
                        return;
                    }
                    else {
                        errorCode = "KMMZ74";
                        close();
                        return;
                    }
                }
            });
            fetchThread.start();
        }

        if (screenId == "KMGX12") {
            drawBalanceScreen(tradeData);
        }

        if (screenId == "KMGD00") {
            drawDetailScreen();
        }

    }

    /**
     * Draws the point block from startY and returns the y below it. The total line appears only
     * when memberStatus is "01". The two dated lines appear only when pointused is "1", and each
     * is skipped when its value is missing or "0". point2 is drawn above point1.
     */
    private int drawPointSection(Hashtable<String, String> pointData, String memberStatus, int x, int startY) {
        int nextY;
        if ("01".equals(memberStatus)) {
            drawText("ポイント数", x, startY);
            // ポイント合計
            String s = pointData.get("pointtatal")
                    + "ﾎﾟｲﾝﾄ";
            // Right-aligns the text with an 8-unit margin. On a screen 240 wide, a text 60 wide
            // starts at x 172.
            int valueX = getScreenWidth() - (getTextWidth(s) + 8);
            nextY = drawText(s, valueX, startY);
            startY += nextY;
        }

        if ("1".equals(pointData.get("pointused"))) {
            String point2 = pointData.get("point2");
            if (point2 != null
                    && !"0".equals(point2)) {
                drawStyledText(pointData.get("point2date")
                        + "まで有効", 1, x, startY);
                String s = point2
                        + "ﾎﾟｲﾝﾄ";
                int valueX = getScreenWidth() - (getStyledTextWidth(s, 1) + 8);
                nextY = drawStyledText(s, 1, valueX, startY);
                startY += nextY;
            }
            String point1 = pointData.get("point1");
            if (point1 != null
                    && !"0".equals(point1)) {
                drawStyledText(pointData.get("point1date")
                        + "まで有効", 1, x, startY);
                String s = point1
                        + "ﾎﾟｲﾝﾄ";
                int valueX = getScreenWidth() - (getStyledTextWidth(s, 1) + 8);
                nextY = drawStyledText(s, 1, valueX, startY);
                startY += nextY;
            }
        }
        return startY;
    }

    /**
     * Draws rows from the trade_date_, charge_means_ and use_val_ keys, up to a configured count.
     * The card history page shows twice TRADE_DISP_NUM rows per page, starting at pageIndex times
     * that count. The server page reads CENTER_TRADE_DISP_NUM rows from index 0. Any other id, or
     * a count of zero, draws nothing.
     */
    private void drawTradeRows(String id, Hashtable<String, String> data, int startY) {
        int tradeDispNum = 0;

        if (id.equals("KMG300")) {
            tradeDispNum = Config.getInt("TRADE_DISP_NUM") * 2;
        }
        else if (id.equals("KMG310")) {
            tradeDispNum = Config.getInt("CENTER_TRADE_DISP_NUM");
        }

        if (tradeDispNum == 0) {
            return;
        }

        String[] tradeDate = new String[tradeDispNum];
        String[] chargeMeans = new String[tradeDispNum];
        String[] useVal = new String[tradeDispNum];
        int nextY;

        try {
            int dataNum;
            int i;
            if (id.equals("KMG300")) {
                // With TRADE_DISP_NUM 3, each page holds six rows, so page 1 reads indices 6 to
                // 11.
                int offset = pageIndex * tradeDispNum;
                dataNum = 0;
                for (i = 0; i < tradeDispNum; i++) {
                    tradeDate[i] = data.get("trade_date_" + (i + offset));
                    chargeMeans[i] = data.get("charge_means_" + (i + offset));
                    useVal[i] = Util.formatNumber(data.get("use_val_" + (i + offset)));
                    // dataNum counts complete rows from the start and stops at the first index
                    // missing any of the three keys. For example, with indices 0 and 1 complete
                    // and index 2 missing, two rows are drawn.
                    dataNum++;
                    if (tradeDate[i] == null
                            || chargeMeans[i] == null
                            || useVal[i] == null) {
                        dataNum--;
                        break;
                    }
                }
            }
            else {
                dataNum = 0;
                for (i = 0; i < tradeDispNum; i++) {
                    tradeDate[i] = data.get("trade_date_" + i);
                    chargeMeans[i] = data.get("charge_means_" + i);
                    useVal[i] = Util.formatNumber(data.get("use_val_" + i));
                    dataNum++;
                    if (tradeDate[i] == null
                            || chargeMeans[i] == null
                            || useVal[i] == null) {
                        dataNum--;
                        break;
                    }
                }
            }
            for (i = 0; i < dataNum; i++) {
                // Each charge code's config list gives the label at field 1. Field 2 holds the key
                // of a unit list, whose field 0 is put in front of the value.
                String[] means = Config.getList("TRADE" + chargeMeans[i], ",");
                String[] unit = Config.getList("TRADE_UNIT" + means[2], ",");
                String valStr = unit[0] + useVal[i]; // 利用値 文字列
                int x = getScreenWidth() - (getTextWidth(valStr) + 8); // 利用値表示位置（右詰）
                nextY = drawStyledText(tradeDate[i], 1, 5, startY);
                startY += nextY;
                drawText(means[1], 5, startY);
                nextY = drawText(unit[0] + useVal[i], x, startY);
                startY += nextY;
                nextY = drawImage("KDFBZ1", 0, startY);
                startY += nextY;
            }
        }
        catch (Exception e) {
            // 利用履歴の描画中に不整合が発生した場合、以降を描画しない
            return;
        }
    }

    /**
     * Lays out one card-history page: the points, a heading, a rule, then the rows. The pageIndex
     * parameter shadows the static field, and the constructor passes the same value.
     */
    private void drawHistoryPage(Hashtable<String, String> data, int pageIndex) {
        int drawPos = 0;
        int layoutAreaY = drawHeader("KDFBZ7", 0, 0);

        if (data != null) {
            drawPos = layoutAreaY;

            // ポイント

            int pointY = drawPointSection(data, CardData.memberStatus, 0, drawPos);
            drawPos = pointY;
            pointY = drawText("利用履歴", 0, drawPos + 25);
            drawPos += pointY;

            pointY = drawImage("KDFBZ1", 0, drawPos);
            drawPos += pointY;

            // 利用履歴

            drawTradeRows(screenId, data, drawPos);

            // Shows the page-toggle button when data_cnt exceeds twice TRADE_DISP_NUM minus one.
            // With TRADE_DISP_NUM 3, a data_cnt of 6 shows it and 5 does not. The button's image
            // depends on whether this is page 0 or 1. Otherwise, and also when data is null, only
            // back is shown and it takes focus.
            if (Integer.parseInt(data.get("data_cnt")) > Config
                    .getInt("TRADE_DISP_NUM") * 2 - 1) {
                focusIndex = 1;
                if (pageIndex == 0) {
                    addButton(1, "KDFM0O", "KDFM0P", "");
                }
                else {
                    addButton(1, "KDFM0F", "KDFM0G", "");
                }
            }
            else {
                focusIndex = 0;
            }
        }
        else {
            focusIndex = 0;
        }
        addButton(0, "KDFM00", "KDFM01", "");
        setSoftKeys("ﾒﾆｭｰ", "");
    }

    /**
     * Draws data_cnt rows from index 0, with date, charge and value exactly as stored and without
     * the config lookups that drawTradeRows does. A missing or non-numeric data_cnt makes parseInt
     * throw NumberFormatException.
     */
    private void drawCenterTradeRows(String id, Hashtable<String, String> data, int startY) {
        // 利用履歴描画
        int dataNum = Integer.parseInt(data.get("data_cnt"));
        for (int i = 0; i < dataNum; i++) {
            String tradeDate = data.get("trade_date_" + i);
            String chargeMeans = data.get("charge_means_" + i);
            String useVal = data.get("use_val_" + i);
            int x = getScreenWidth() - (getTextWidth(useVal) + 8);
            int nextY = drawStyledText(tradeDate, 1, 5, startY);
            startY += nextY;
            drawText(chargeMeans, 5, startY);
            nextY = drawText(useVal, x, startY);
            startY += nextY;
            nextY = drawImage("KDFBZ1", 0, startY);
            startY += nextY;
        }
    }

    /**
     * Shows the balance from moneyzandaka, the point block using the reader's member status and
     * the rows that were read, then starts the timeout timer.
     */
    private void drawBalanceScreen(Hashtable<String, String> data) {

        lastScreenId = Screen.previousScreenId;

        int drawPos = drawHeader("KDFBZ7", 0, 0);
        int nextY;

        // 残高

        drawText("WAON残高", 0, drawPos);

        String s = data.get("moneyzandaka") + "WAON";
        int x = getScreenWidth() - (getTextWidth(s) + 8);
        nextY = drawText(s, x, drawPos);

        drawPos += nextY;

        // ポイント

        int pointY = drawPointSection(data, CardReader.memberStatus, 0, drawPos);
        drawPos = pointY;

        pointY = drawText("利用履歴", 0, drawPos + 25);
        drawPos += pointY;

        pointY = drawImage("KDFBZ1", 0, drawPos);
        drawPos += pointY;

        // 利用履歴

        drawCenterTradeRows(screenId, data, drawPos);

        addButton(0, "KDFM00", "", "");
        setSoftKeys("ﾒﾆｭｰ", "");
        focusIndex = 0;

        // The config value is in seconds, so 30 schedules the task after 30000 ms. The task runs
        // on the timer's own thread.
        int balanceTimeout = Config.getInt("WAON_CARD_RESULT_TIMEOUT");
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Closes the reader before leaving, as key 0 and back do on this screen.
                CardReader.close();
                returnToMenu();
            }
        }, balanceTimeout * 1000);
    }

    /**
     * Confirm screen shown before a card read. Its button 1 starts the read flow in
     * onButtonPressed.
     */
    private void drawConfirmScreen() {
        lastScreenId = Screen.previousScreenId;

        int drawPos = drawHeader("KDFBZ7", 0, 0);
        int errorY = drawImage("KDFSX6", 0, drawPos);
        drawPos += errorY;

        drawPos += 30;

        addButtonAt(1, "KDFCX5", "", "",
                getScreenWidth() / 2, drawPos + 25);

        addButton(0, "KDFM0I", "", "");
        focusIndex = 1;
        setSoftKeys("戻る", "");
    }

    private void drawDetailScreen() {
        // Status 8001 returns to the menu instead of showing details, as the history key does.
        if (CardData.getStatus() == 8001) {
            returnToMenu();
            return;
        }

        int drawPos = 0;

        int detailTopY = 0;
        int nextY = 0;
        lastScreenId = Screen.previousScreenId;

        // The header matches the screen the details were opened from. Coming from any other
        // screen, no header is drawn and the content starts at y 0.
        if (lastScreenId.equals("KMGZ12")) {
            detailTopY = drawHeader("KDFBZ7", 0, 0);
            drawPos += detailTopY;
        }

        if (lastScreenId.equals("KMGZ05")) {
            detailTopY = drawHeader("KDFBZ4", 0, 0);
            drawPos += detailTopY;
        }

        // 入金上限額は

        if ("02".equals(Util.cardType)) {
            nextY = drawImage("KDFSD0", 0, drawPos);
        }
        else if ("03".equals(Util.cardType)) {
            nextY = drawImage("KDFSD1", 0, drawPos);
        }
        else {
            Util.fatalError(
                    "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        }

        drawPos += nextY;

        drawPos += 25;

        // The limit is formatted for display and then placed inside the fixed sentence.
        String remValStr = Util.formatNumber(CardInfo
                .getValue("REM_VAL_LMT"));
        String remValLmt = "入金額の上限は" + remValStr.concat("円です。");
        nextY = drawText(remValLmt, 0, drawPos);
        drawPos += nextY;

        //--------------------------------------
        // section 2
        //--------------------------------------
        drawPos += 25;

        nextY = drawText("WAON番号", 0, drawPos);
        drawPos += nextY;
        nextY = drawText(CardData.waonNumber, 0, drawPos);
        drawPos += nextY;

        //--------------------------------------
        // section 3
        //--------------------------------------
        drawPos += 25;

        nextY = drawText("ｺｰﾄﾞ", 0, drawPos);
        drawPos += nextY;
        String scrtyCd = CardInfo.getValue("SCRTY_CD");
        nextY = drawText(scrtyCd, 0, drawPos);
        drawPos += nextY;

        //--------------------------------------
        // section 4
        //--------------------------------------
        drawPos += 25;

        // An extra number section, followed by a gap of 25, appears only for type "03".
        if ("03".equals(Util.cardType)) {
            nextY = drawText("ご登録のJMBお得意様番号", 0, drawPos);
            drawPos += nextY;
            String jmbNo = CardInfo.getValue("JMB_NO");
            nextY = drawText(jmbNo, 0, drawPos);
            drawPos += nextY;
            drawPos += 25;
        }

        if ("02".equals(Util.cardType)) {
            nextY = drawText("ﾓﾊﾞｲﾙWAON発行者", 0, drawPos);
            drawPos += nextY;
            String issuer = "ｵｰｴｸｼｱﾅﾄﾄ株式会社";
            nextY = drawText(issuer, 0, drawPos);
            drawPos += nextY;
        }
        else if (!"03".equals(Util.cardType)) {
            Util.fatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        }
        else {
            nextY = drawText("ﾓﾊﾞｲﾙJMB WAON発行者", 0, drawPos);
            drawPos += nextY;
            String issuer = "東西運輸株式会社";
            nextY = drawText(issuer, 0, drawPos);
            drawPos += nextY;
        }

        drawPos += 25;

        //--------------------------------------
        // section 5
        //--------------------------------------
        nextY = drawText("ﾊﾞﾘｭｰ発行者", 0, drawPos);

        drawPos += nextY;
        drawText("ｵｰｴｸｼｱｸﾙｰ株式会社", 0, drawPos);

        addButton(0, "KDFM00", "KDFM01", "");
        focusIndex = 0;
        setSoftKeys("ﾒﾆｭｰ", "");
    }

    /**
     * Dispatches by screen id and key. Several branches show another screen and carry on after
     * show() returns, and both the page loops and the header swap depend on that.
     */
    @Override
    public void onButtonPressed(int key) {
        if (screenId == "KMGZ10") {
            if (key == 1) {
                String inquiryTelUrl = Config.getString("INQUIRY_TEL_URL");
                Util.openUrl(
                        inquiryTelUrl);
            }
            if (key == 2) {
                // Records KMGZ11, not this screen's id, as the previous screen for the menu.
                setPreviousScreenId("KMGZ11");
                new MenuScreen("KMGC00").show();
            }
            if (key == 3) {
                setPreviousScreenId(screenId);
                new MenuScreen("KMGE00").show();
            }
            if (key == 4) {
                String rule = null;
                if ("03".equals(Util.cardType)) {
                    rule = Config.getString("SERVICE_RULE_JAL_SITE_URL");
                    Util.openUrl(rule);
                }
                else if ("02".equals(Util.cardType)) {
                    rule = Config.getString("SERVICE_RULE_SITE_URL");
                    Util.openUrl(rule);
                }
                else {
                    Util.fatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
                }
            }
            if (key == 5) {
                // Swaps the shared header image only while that menu is open, and restores the
                // help menu's image after it closes.
                MessageScreen.headerImage = "KDFBZ4";
                new MenuScreen("KMG410").show();
                MessageScreen.headerImage = "KDFBZ6";
            }
            if (key == 6) {
                String faqSiteUrl = Config.getString("FAQ_SITE_URL");
                Util.openUrl(
                        faqSiteUrl);
            }
            if (key == 0) {
                close();
            }
        }

        if (screenId == "KMGZ12") {
            if (key == 1) {
                if (CardData.getStatus() == 8001) {
                    returnToMenu();
                    return;
                }
                // The latest history index is stored as a binary string. A value of 0 means there
                // is no history, so a message is shown instead of pages.
                int latestIndex = Integer.parseInt(CardData.latestHistoryIndex, 2);
                if (latestIndex == 0) {
                    new MessageScreen(10, Config
                            .getMessage("MSG_KMMZ34")).show();
                    return;
                }
                tradeData = buildTradeTable();
                pageIndex = 0;
                // Shows one page instance per pass. Page handlers either toggle pageIndex and
                // close, or set it to -1 to end the loop. Termination also ends the loop.
                while (pageIndex != -1) {
                    new TradeHistoryScreen("KMG300").show();
                    if (Screen.terminated) {
                        break;
                    }
                    System.gc();
                }
            }

            if (key == 2) {
                RequestParams args = new RequestParams();
                args.setSecure(true);
                args.setMode(0);
                args.setShowProgress(true);
                int previousPageIndex = -1;
                int result;
                pageIndex = 0;
                // Requests each page by page_no. Result 0 stores the page and shows it. Result -1
                // ends paging and returns to the menu. Result -3 goes back to the last page that
                // loaded, or ends the loop if none has. Any other result requests the same page
                // again.
                while (pageIndex != -1) {
                    args.put(
                            "page_no", String.valueOf(pageIndex));
                    result = Server.send(
                            "12110", args);
                    if (result == 0) {
                        tradeData = Server.getResult();
                        previousPageIndex = pageIndex;
                        new TradeHistoryScreen("KMG310").show();
                        if (Screen.terminated) {
                            break;
                        }
                        System.gc();
                    }
                    else if (result == -1) {
                        pageIndex = -1;
                        returnToMenu();
                    }
                    else if (result == -3) {
                        pageIndex = previousPageIndex;
                    }
                }
            }

            if (key == 3) {
                setPreviousScreenId(screenId);
                new TradeHistoryScreen("KMGX10").show();
            }

            if (key == 4) {
                setPreviousScreenId(screenId);
                new TradeHistoryScreen("KMGD00").show();
            }

            if (key == 0) {
                returnToMenu();
            }
        }

        if (screenId == "KMG300") {
            if (key == 0) {
                // 戻る
                pageIndex = -1;
                returnToMenu();
            }

            if (key == 1) {
                // Card history has at most two pages, so this key toggles between 0 and 1. Closing
                // lets the loop show the new page.
                if (pageIndex == 0) {
                    pageIndex = 1;
                }
                else if (pageIndex == 1) {
                    pageIndex = 0;
                }
                close();
            }
        }

        if (screenId == "KMG310") {
            if (key == 0) {
                // 戻る
                pageIndex = -1;
                returnToMenu();
            }

            if (key == 1) {
                // These guards match the buttons drawn: next needs a further page, and previous
                // needs a page before this one.
                if (!hasNextPage) {
                    return;
                }
                // 次へ
                pageIndex++;
                close();
            }

            if (key == 2) {
                if (pageIndex == 0) {
                    return;
                }
                // 前へ
                pageIndex--;
                close();
            }
        }

        if (screenId == "KMGX10") {
            if (key == 1) {
                setPreviousScreenId(screenId);
                // Clears the read outcome, so that after the reading screen closes, a null
                // errorCode and a false cancelled mean the read succeeded.
                errorCode = null;
                cancelled = false;
                TradeHistoryScreen reading = new TradeHistoryScreen("KMGX11");
                reading.show();
                // After termination the read thread is interrupted so it closes no other screen
                // and changes no shared state.
                if (Screen.terminated) {
                    reading.cancelFetch();
                    return;
                }
                if (cancelled) {
                    return;
                }
                // The balance screen reads the tradeData stored by the read thread.
                if (errorCode == null) {
                    TradeHistoryScreen balance = new TradeHistoryScreen("KMGX12");
                    try {
                        balance.show();
                    }
                    finally {
                        // The timeout timer ends with the screen, however the screen was left.
                        if (balance.timeoutTimer != null) {
                            balance.timeoutTimer.cancel();
                        }
                    }
                }
                else {
                    Util.showErrorCode(errorCode);
                }
            }
            if (key == 0) {
                close();
            }

        }

        if (screenId == "KMGX11") {
            if (key == 1) {
                // Both keys stop the read thread and close. cancelled then keeps the confirm
                // handler from showing anything.
                cancelFetch();
                close();
            }

            if (key == 0) {
                cancelFetch();
                close();
            }
        }

        if (screenId == "KMGX12") {
            // 残高表示中
            if (key == 0) {
                // Closes the reader and stops the timer before leaving, so the timer's task cannot
                // fire once the menu is reached.
                CardReader.close();
                timeoutTimer.cancel();
                timeoutTimer.purge();
                timeoutTimer = null;
                returnToMenu();
            }
        }

        if (screenId == "KMGD00") {
            if (key == 0) {
                returnToMenu();
            }
        }

    }

    @Override
    public void onBackPressed() {
        if (screenId == "KMG300") {
            pageIndex = -1;
            returnToMenu();
            return;
        }
        if (screenId == "KMG310") {
            pageIndex = -1;
            returnToMenu();
            return;
        }
        if (screenId == "KMGX11") {
            cancelFetch();
            close();
            return;
        }
        if (screenId == "KMGX12") {
            CardReader.close();
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
            returnToMenu();
            return;
        }

        super.onBackPressed();
    }

    /**
     * A second call finds no thread and only sets cancelled again.
     */
    public void cancelFetch() {
        if (fetchThread != null) {
            fetchThread.interrupt();
            fetchThread = null;
        }
        cancelled = true;
    }

    /**
     * Builds the card-history table from the three history records on the card. It places them in
     * a ring of TRADE_DISP_NUM slots starting from the newest, then writes rows and point data
     * under the keys the page screens read. Returns null when there is no history.
     */
    private Hashtable<String, String> buildTradeTable() {

        String[] str;
        int dispMax = Config.getInt("TRADE_DISP_NUM");
        String[] tradeDate = new String[dispMax];
        String[] chargeMeans = new String[dispMax];
        int[][] useVal = new int[2][dispMax];
        int idx = 0;
        int latestIndex = Integer.parseInt(CardData.latestHistoryIndex, 2);

        if (latestIndex == 0) {
            return null;
        }

        if (latestIndex == 0) {
            idx = dispMax - 1;
        }
        else {
            // latestIndex is one past the newest slot. For example, with 3 slots and latestIndex = 1,
            // history1 goes to slot 0, history2 to slot 2 and history3 to slot 1.
            idx = latestIndex - 1;
        }

        // Dates come from a year offset on 2005, so an offset of 14 gives 2019, followed by
        // zero-padded month, day, hour and minute.
        tradeDate[idx] = String.valueOf(2005 + CardData.history1Year) + "/"
                + Util.zeroPad(CardData.history1Month, 2)
                + "/" + Util.zeroPad(CardData.history1Day, 2)
                + " " + Util.zeroPad(CardData.history1Hour, 2)
                + ":" + Util.zeroPad(CardData.history1Minute, 2);

        // The charge code is the padded type followed by the decimal value of the binary code. For
        // example, "03" and "101" give "035".
        chargeMeans[idx] = Util.zeroPad(CardData.history1Type, 2)
                + Integer.parseInt(CardData.history1Code, 2);

        // Both stored values are kept, and the config entry for the code picks which one is shown.
        useVal[0][idx] = CardData.history1FirstValue;
        useVal[1][idx] = CardData.history1SecondValue;

        // Steps back one slot, wrapping from 0 to the last slot.
        if (idx == 0) {
            idx = dispMax - 1;
        }
        else {
            idx = idx - 1;
        }

        tradeDate[idx] = String.valueOf(2005 + CardData.history2Year) + "/"
                + Util.zeroPad(CardData.history2Month, 2)
                + "/" + Util.zeroPad(CardData.history2Day, 2)
                + " " + Util.zeroPad(CardData.history2Hour, 2)
                + ":" + Util.zeroPad(CardData.history2Minute, 2);

        chargeMeans[idx] = Util.zeroPad(CardData.history2Type, 2)
                + Integer.parseInt(CardData.history2Code, 2);

        useVal[0][idx] = CardData.history2FirstValue;
        useVal[1][idx] = CardData.history2SecondValue;

        if (idx == 0) {
            idx = dispMax - 1;
        }
        else {
            idx = idx - 1;
        }

        tradeDate[idx] = String.valueOf(2005 + CardData.history3Year) + "/"
                + Util.zeroPad(CardData.history3Month, 2)
                + "/" + Util.zeroPad(CardData.history3Day, 2)
                + " " + Util.zeroPad(CardData.history3Hour, 2)
                + ":" + Util.zeroPad(CardData.history3Minute, 2);

        chargeMeans[idx] = Util.zeroPad(CardData.history3Type, 2)
                + Integer.parseInt(CardData.history3Code, 2);

        useVal[0][idx] = CardData.history3FirstValue;
        useVal[1][idx] = CardData.history3SecondValue;

        int count = 0;
        Hashtable<String, String> tradeData = new Hashtable<String, String>();
        // Walks the slots in order and stops at the first empty one. Code "000" marks a blank
        // record: it writes nothing but still advances count, so that index stays unused.
        for (int i = 0; i < dispMax; i++) {
            str = Config.getList(
                    "TRADE" + chargeMeans[i], ",");

            if (chargeMeans[i] == null) {
                break;
            }
            // "000" はブランクデータ
            if (!chargeMeans[i].equals("000")) {
                // Field 0 equal to "1" splits one record into two rows. The code in field 2 goes
                // to index count and the code in field 1 to count+1. Each row shows the value
                // picked by field 3 of its own config list, either 0 or 1. count then moves past
                // both rows.
                if (str[0].equals("1")) {
                    // 1件を2行に出力
                    int use = Integer.parseInt(Config.getList(
                            "TRADE" + str[1], ",")[3]);
                    tradeData.put("trade_date_" + String.valueOf(count + 1), tradeDate[i]);
                    tradeData.put("charge_means_" + String.valueOf(count + 1), str[1]);
                    tradeData.put("use_val_" + String.valueOf(count + 1), String.valueOf(useVal[use][i]));

                    use = Integer.parseInt(Config.getList(
                            "TRADE" + str[2], ",")[3]);
                    tradeData.put("trade_date_" + String.valueOf(count), tradeDate[i]);
                    tradeData.put("charge_means_" + String.valueOf(count), str[2]);
                    tradeData.put("use_val_" + String.valueOf(count), String.valueOf(useVal[use][i]));
                    count = count + 1;
                }
                else {
                    int use = Integer.parseInt(Config.getList(
                            "TRADE" + chargeMeans[i], ",")[3]);
                    tradeData.put("trade_date_" + String.valueOf(count), tradeDate[i]);
                    tradeData.put("charge_means_" + String.valueOf(count), chargeMeans[i]);
                    tradeData.put("use_val_" + String.valueOf(count), String.valueOf(useVal[use][i]));
                }

                // data_cnt holds the last index written, not a row total. One single row followed
                // by one split row fills indices 0, 2 and 1 and leaves data_cnt at 2.
                tradeData.put("data_cnt", String.valueOf(count));
            }
            count++;
        }

        //------------------------------------
        // ポイント

        if (CardData.hasPoints()) {
            tradeData.put("pointused", "1");

            int[] point = Util.splitPoints(CardData.pointDate, CardData.pointBalance,
                    CardData.pointBalanceFirst, CardData.pointBalanceSecond);
            tradeData.put("point1", Util.formatNumber(String
                    .valueOf(point[0])));
            tradeData.put("point2", Util.formatNumber(String
                    .valueOf(point[1])));
            tradeData.put("pointtatal", Util.formatNumber(String
                    .valueOf(point[0] + point[1])));

            DateValue point1date = new DateValue(CardData.pointDate);
            DateValue point2date = new DateValue(Util.getDate(0));
            DateValue[] pointDate = Util.getExpiryDates(point1date, point2date);

            // The pattern prints the year and month with a fixed end-of-month suffix.
            String pointdisp1 = pointDate[0].format("yyyy年M月末日");
            String pointdisp2 = pointDate[1].format("yyyy年M月末日");
            tradeData.put("point1date", pointdisp1);
            tradeData.put("point2date", pointdisp2);
        }
        else {
            tradeData.put("pointused", "0");
            tradeData.put("pointtatal", "0");
        }
        return tradeData;
    }

}
