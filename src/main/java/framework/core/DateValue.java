/*
 * Parses yyyyMMdd into a cleared Calendar and formats it by pattern; Util moves the
 * package-visible calendar directly.
 */
package framework.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** A day given as yyyyMMdd. */
public class DateValue {

    final Calendar calendar = Calendar.getInstance();

    public DateValue(String date) {
        calendar.clear();
        // Calendar months count from 0, hence the minus one.
        calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
                Integer.parseInt(date.substring(6, 8)));
    }

    public String format(String pattern) {
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }
}
