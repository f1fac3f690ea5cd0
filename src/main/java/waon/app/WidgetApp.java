/*
 * Runs a home screen widget that shows a card's balance. Taps on the text and image views and
 * regular updates arrive as broadcasts and are queued to WidgetService, which binds the Felica
 * service around handleClick. handleClick loads Settings into the static fields, then acts by
 * intent action: a text tap reads the card, shows the balance and sets a timer that clears it
 * after icDispSec seconds, or opens App if a balance is already shown; an image tap or an update
 * asks CenterNotice for a status that picks the star or plain layout. Static flags hoshiMode and
 * timerRunning carry state between jobs and the timer thread.
 */
package waon.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import core.util.CardData;
import core.util.CenterNotice;
import core.util.DateUtil;
import core.util.IcReader;
import core.util.Settings;

import com.felicanetworks.mfc.Felica;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class WidgetApp extends AppWidgetProvider {

    /** EMM : ファイル種別 */
    public static String fileType = "";

    /** WGT : IC情報取得に失敗した場合のエラーテキスト */
    private static String icErrorText = "";

    /** WGT : IC情報表示秒数 */
    private static int icDispSec = 0;

    /** DL : 金額単位表示可否 */
    public static int enableValueUnit = 0;

    /** DL : ポイント単位表示可否 */
    public static int enablePointUnit = 0;

    /** WGT : 成功時スケジュール間隔秒数 */
    public static int schedTermSuccessSec = 0;

    /** WGT : 失敗時スケジュール間隔秒数 */
    public static int schedTermFailSec = 0;

    /** WGT : センター通知タップ制限秒数 */
    private static int centerNoticeTapLimitSeconds = 0;

    /** 星付きレイアウト表示中フラグ */
    private static boolean hoshiMode = false;

    /** TextViewタイマー実行中フラグ */
    private static boolean timerRunning = false;

    /** The timer that clears the last balance shown. */
    private static Timer clearTimer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // super routes standard widget broadcasts such as updates to onUpdate; the two tap actions
        // come from the PendingIntents set in attachClickHandlers.
        super.onReceive(context, intent);

        // ボタン押下
        if ("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK".equals(intent.getAction()) ||
            "waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK".equals(intent.getAction())) {
            // Forwards the original intent so handleClick can branch on its action.
            WidgetService.enqueue(context, intent);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // An intent with no action falls into handleClick's update branch; appWidgetIds is unused
        // because updates target every instance through the provider's ComponentName.
        Intent intent = new Intent(context, WidgetApp.WidgetService.class);
        WidgetService.enqueue(context, intent);
        return;

    }

    /**
     * Returns af minus bf in milliseconds, both parsed as yyyyMMddHHmmss; strings 30 seconds apart
     * give 30000, positive when af is later. Unparsable text throws ParseException.
     */
    public static long computeTimeDifference(String af, String bf) throws ParseException {

        final String DATE_FORMAT = "yyyyMMddHHmmss";
        long diff = 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

        Date a = dateFormat.parse(af);
        Date b = dateFormat.parse(bf);
        diff = a.getTime() - b.getTime();
        return diff;
    }

    /**
     * Per-job view state: views must be assigned by a layout method before attachClickHandlers
     * pushes it to the AppWidgetManager.
     */
    public static class WidgetService extends JobIntentService {

        RemoteViews views = null;
        ComponentName componentName = null;
        AppWidgetManager appWidgetManager = null;
        /**
         * Static, so it guards card reads across jobs: only the caller that flips it from false to
         * true goes on to read.
         */
        private static AtomicBoolean updateGuard = new AtomicBoolean(false);

        /** アプリケーションコンテキスト */
        private Context context = null;

        static void enqueue(Context context, Intent intent) {
            // Every request uses job id 1000, so all work goes through the same job queue.
            JobIntentService.enqueueWork(context, WidgetService.class, 1000, intent);
        }

        @Override
        protected void onHandleWork(Intent intent) {

            ServiceConnection serviceConnection = App.createFelicaConnection();

            // Binds with BIND_AUTO_CREATE before handling and unbinds after, so the Felica binding
            // spans the whole handling.
            bindService(new Intent(this, Felica.class), serviceConnection, Context.BIND_AUTO_CREATE);

            handleClick(intent);

            unbindService(serviceConnection);

        }

        private void handleClick(Intent intent) {

            // Must be set first: loadSettings and the helper methods all read this field.
            context = getApplicationContext();
            componentName = new ComponentName(this, WidgetApp.class);
            appWidgetManager = AppWidgetManager.getInstance(this);

            try {

            // A settings load failure throws into the catch below, which clears the text.
            loadSettings();

            // TextView 位置を識別
            if ("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK".equals(intent.getAction())) {

                // タイマーが動作中の場合は、App を表示します
                if (timerRunning) {

                    // A tap while a balance is on screen opens the app instead of reading the card
                    // again.
                    openApp();

                // タイマーが動作中ではない場合は、Widget に残高を表示します
                } else {

                    // ICカードからの情報読み込みとViewの更新
                    updateBalanceText();

                    // Set after the read, so another text tap before the clear timer fires opens
                    // the app.
                    timerRunning = true;

                    // TextViewとImageViewにクリックリスナーを設定
                    attachClickHandlers(componentName, appWidgetManager);

                    // An earlier clear still pending would clear this balance early.
                    if (clearTimer != null) {
                        clearTimer.cancel();
                    }

                    // 指定時間後にTextViewの表示をクリアするタイマーを設定
                    Timer timer = new Timer(true);
                    // Kept in a static field so the next text tap can cancel this timer.
                    clearTimer = timer;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's thread; restores the empty layout and resets
                            // timerRunning.
                            clearText(componentName, appWidgetManager);
                        }
                    };
                    // Delay in ms, e.g. icDispSec 5 gives 5000.
                    timer.schedule(task, icDispSec * 1000);

                }

            // ImageView 位置を識別
            } else if ("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK".equals(intent.getAction())) {

                // 星付きレイアウト表示中の場合は、処理を終了します
                if (hoshiMode) {
                    // While the star layout is shown, image taps do nothing.
                    return;
                }

                // 前回のセンターアクセス成功から centerNoticeTapLimitSeconds 以内の場合は処理しません
                String successDate = Settings.getStateString(context, "CNT_ACCSESS_SUCCESS_DATE");
                String now = DateUtil.getDateString(1);
                // Proceeds only when more than the limit has passed since the last success, e.g.
                // limit 60 gives 60000 ms: 90 s elapsed proceeds, 30 s does nothing. An unparsable
                // saved date throws into the catch.
                if (computeTimeDifference(now, successDate) > (centerNoticeTapLimitSeconds * 1000)) {

                    // ステータスを取得し、レイアウトを切り替えます
                    if (updateLayoutForStatus("CENTER_ACCESS_TAP") == 4) {
                        // Status 4 leaves views unchanged and pushes nothing.
                        return;
                    }

                    // Reset so the next text tap reads the card again.
                    timerRunning = false;

                    attachClickHandlers(componentName, appWidgetManager);

                }

            // その他(更新)
            } else {

                // ステータスを取得し、レイアウトを切り替えます
                if (updateLayoutForStatus("CENTER_ACCESS_CALENDAR") == 4) {

                    // TextViewをクリア
                    clearText(componentName, appWidgetManager);

                    // clearText has already pushed a layout chosen by the current hoshiMode.
                    return;

                }

                timerRunning = false;

                attachClickHandlers(componentName, appWidgetManager);

            }
            } catch (Exception ex) {

                // エラー時は TextView をクリアします
                try {
                    // Errors from clearing are dropped so the job still ends normally.
                    clearText(componentName, appWidgetManager);
                } catch (Exception ex2) {
                }

            }
        }

        /**
         * Throws a plain Exception if the load fails. The per-file-type values are read only for
         * types 02 and 03; for other types these static fields keep earlier values, 0 at first.
         */
        public void loadSettings() throws Exception {

            // 設定を読み込む
            if (!Settings.load(context, 0)) {
                throw new Exception();
            }

            // ファイル種別
            fileType = Settings.getString(context, "EMM_FILE_TYPE");

            // WGT : IC情報取得に失敗した場合のエラーテキスト
            icErrorText = Settings.getString(context, "WGT_IC_ERROR");

            // WGT : IC情報表示秒数
            icDispSec = Settings.getInt(context, "WGT_IC_DISP_SEC");

            // ファイル種別 02 / 03 の場合
            if ("02".equals(fileType) ||
                "03".equals(fileType)) {

                // DL : 金額単位表示可否
                enableValueUnit = Settings.getInt(context, "DL_ENABLE_VALUE_UNIT");

                // DL : ポイント単位表示可否
                enablePointUnit = Settings.getInt(context, "DL_ENABLE_POINT_UNIT");

                // WGT : 成功時スケジュール間隔秒数
                schedTermSuccessSec = Settings.getInt(context, "WGT_SCHED_TERM_SEC_SCCSESS");

                // WGT : 失敗時スケジュール間隔秒数
                schedTermFailSec = Settings.getInt(context, "WGT_SCHED_TERM_SEC_FAIL");

                // WGT : センター通知タップ制限秒数
                centerNoticeTapLimitSeconds = Settings.getInt(context, "WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS");

            }

        }


        /**
         * 　共通クリックイベント動作<br>
         */
        private void attachClickHandlers(ComponentName componentName, AppWidgetManager appWidgetManager) {

            // TextViewにクリックリスナーを設定
            Intent textViewIntent = new Intent(context, WidgetApp.class);
            textViewIntent.setAction("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
            // Both intents use request code 0; their different actions keep them as separate
            // PendingIntents.
            PendingIntent pendingIntentTextView = PendingIntent.getBroadcast(this, 0, textViewIntent, 0);

            // ImageViewにクリックリスナーを設定
            Intent imageViewIntent = new Intent(context, WidgetApp.class);
            imageViewIntent.setAction("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK");
            PendingIntent pendingIntentImageView = PendingIntent.getBroadcast(this, 0, imageViewIntent, 0);

            views.setOnClickPendingIntent(R.id.widgetTextView, pendingIntentTextView);
            views.setOnClickPendingIntent(R.id.widgetImageView, pendingIntentImageView);

            // Pushes the same views to every instance of this provider.
            appWidgetManager.updateAppWidget(componentName, views);

        }


        /**
         * センター通知の状態から、適切なレイアウトのインスタンス化を行います<br>
         * @return  1 / 2 - 取得したステータス / 4 - それ以外
         */
        private int updateLayoutForStatus(String callOriginator) {

            // センター通知の状態のインスタンス化
            CenterNotice notice = new CenterNotice();

            // ステータス取得
            int centerNoticeStatus;
            // The image-tap path asks for the tap status; all other callers use the general
            // status.
            if ("CENTER_ACCESS_TAP".equals(callOriginator)) {
                centerNoticeStatus = notice.getTapStatus(context);
            } else {
                centerNoticeStatus = notice.getStatus(context);
            }

            // 星付きレイアウト / 通常レイアウトを判定
            if (1 == centerNoticeStatus) {
                hoshiMode = true;
                views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_hoshi_layout);
            } else if (2 == centerNoticeStatus) {
                hoshiMode = false;
                views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_layout);
            } else {
                // Any status other than 1 or 2 returns 4 and leaves hoshiMode and views as they
                // were.
                return 4;
            }

            return centerNoticeStatus;
        }

        /**
         * 　IC情報を取得した後、残高を示す文字列を画面にセット<br>
         */
        private void updateBalanceText() {

            try {

            // A concurrent call returns here without reading the card.
            if (!updateGuard.compareAndSet(false, true)) {
                return;
            }

            // IC読み込み
            IcReader reader = new IcReader();
            // A non-zero result from read shows the error text instead of a balance.
            if (reader.read(context) != 0) {

                // エラー画面を表示させます
                showErrorText();

                return;

            }

            // ポイントの読み込み
            int point = reader.getPoint();

            // ウィジェットの表示パターンを切り替え
            chooseStatusLayout();

            StringBuffer sb = new StringBuffer("");

            // Point type 01 gives two lines, balance, a blank line, then points after "P"; any
            // other type shows the balance only.
            if ("01".equals(CardData.pointType)) {

                // 残高
                sb.append(formatYen(CardData.balance));

                sb.append("\n\n");

                // ポイント
                sb.append("P");
                // e.g. 1234 gives "P1,234" where the default locale groups with commas.
                sb.append(formatNumber(point));
            } else {
                sb.append(formatYen(CardData.balance));
            }

            // TextViewにテキストをセット
            views.setTextViewText(R.id.widgetTextView, sb.toString());

            } finally {
                // Clears the guard on every exit from this method.
                updateGuard.set(false);
            }

            return;

        }

        /**
         * 　ウィジェット表示パターン<br>
         */
        private void chooseFileTypeLayout() {

            // 星付きレイアウトの場合
            if (hoshiMode) {
                // Picks layout variant 1 for file type 02 and variant 2 otherwise;
                // chooseStatusLayout makes the same choice by point type 01 instead.
                if ("02".equals(fileType)) {
                    views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_1_layout);
                } else {
                    views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_2_layout);
                }

            // 通常レイアウトの場合
            } else {
                if ("02".equals(fileType)) {
                    views = new RemoteViews(getPackageName(), R.layout.widget_kara_1_layout);
                } else {
                    views = new RemoteViews(getPackageName(), R.layout.widget_kara_2_layout);
                }
            }

            return;

        }

        /**
         * 　ウィジェット表示パターン<br>
         */
        private void chooseStatusLayout() {

            // 星付きレイアウトの場合
            if (hoshiMode) {

                // ポイント種別による場合分け
                if ("01".equals(CardData.pointType)) {
                    views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_1_layout);
                } else {
                    views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_2_layout);
                }
            // 通常レイアウトの場合
            } else {

                // ポイント種別による場合分け
                if ("01".equals(CardData.pointType)) {
                    views = new RemoteViews(getPackageName(), R.layout.widget_kara_1_layout);
                } else {
                    views = new RemoteViews(getPackageName(), R.layout.widget_kara_2_layout);
                }
            }

            return;

        }


        /**
         * 　数値表示のカンマ編集<br>
         * <br>
         * @param  num   編集対象の数値
         * <br>
         * @return カンマ区切りの数値文字列
         */
        private String formatNumber(int num) {
            // Grouping follows the default locale.
            return NumberFormat.getNumberInstance().format(num);
        }


        /**
         * 　金額表示の編集<br>
         * <br>
         * @param  num   編集対象の金額
         * <br>
         * @return 金額文字列
         */
        private String formatYen(int num) {
            // Yen sign followed by the number grouped in threes, e.g. 12345 gives ¥12,345.
            DecimalFormat dform = new DecimalFormat("\u00a5###,###");

            return dform.format(num);
        }


        /**
         * 　IC情報取得処理中エラーを表示<br>
         */
        private void showErrorText() {

            // ウィジェットの表示パターンを切り替え
            chooseFileTypeLayout();

            StringBuffer sb = new StringBuffer("");

            // ファイル種別 02 の場合は2行表示
            if ("02".equals(fileType)) {
                // File type 02 shows the error text twice with a blank line between; each copy is
                // followed by ten spaces.
                sb.append(icErrorText);
                sb.append("          ");
                sb.append("\n\n");
            }

            // TextViewにテキストをセット
            sb.append(icErrorText);
            sb.append("          ");
            // Only sets the text; handleClick's later attachClickHandlers pushes it.
            views.setTextViewText(R.id.widgetTextView, sb.toString());

            return;

        }

        /**
         * 　Widget残高 - TextViewテキストクリア<br>
         */
        private void clearText(ComponentName componentName, AppWidgetManager appWidgetManager) {

            // Star or plain balance layout follows the status chosen earlier.
            if (hoshiMode) {

                views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_hoshi_layout);

            } else {

                views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_layout);
            }

            // TextView
            views.setTextViewText(R.id.widgetTextView, "");

            // Cleared so the next text tap reads the card again rather than opening the app.
            timerRunning = false;

            attachClickHandlers(componentName, appWidgetManager);

            return;

        }

        private void openApp() {

            Intent intent = new Intent(getApplicationContext(), App.class);
            // Required to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

    }

}
