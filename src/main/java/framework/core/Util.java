package framework.core;

import core.util.DateUtil;

import waon.app.App;
import waon.core.Device;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class Util {

    /** The mode ("02" or "03") that Setup hands on from the session. */
    public static String cardType;

    /** The chip's lock, as the control block gives it. */
    public static boolean isLocked() {
        return Device.locked;
    }

    /** Digits grouped by thousands; null stays null. */
    public static String formatNumber(String number) {
        if (number == null) {
            return null;
        }
        return NumberFormat.getNumberInstance(Locale.JAPAN).format(Long.parseLong(number));
    }

    public static void showErrorCode(String code) {
        new MessageScreen(16, Config.getMessage("MSG_" + code)).show();
    }

    public static void fatalError(String text) {
        new MessageScreen(16, text).show();
        App.finishApp();
    }

    public static void openUrl(String url) {
        App.openExternal(1, new String[] { url });
    }

    public static String zeroPad(int number, int width) {
        return String.format("%0" + width + "d", number);
    }

    /**
     * Splits the point balance into its older and newer part. Points are spent from the older
     * part first, so the older part keeps at most what the newer one leaves of the balance.
     */
    public static int[] splitPoints(String pointDate, int balance, int first, int second) {
        int older = Math.max(0, Math.min(first, balance - second));
        return new int[] { older, balance - older };
    }

    public static String getDate(int kind) {
        return DateUtil.getDateString(kind);
    }

    /** Points expire at the end of the month a year after the day they count from. */
    public static DateValue[] getExpiryDates(DateValue older, DateValue newer) {
        older.calendar.add(Calendar.YEAR, 1);
        newer.calendar.add(Calendar.YEAR, 1);
        return new DateValue[] { older, newer };
    }
}
