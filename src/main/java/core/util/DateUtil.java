package core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** Now as yyyyMMdd (kind 0) or yyyyMMddHHmmss (kind 1). */
    public static String getDateString(int kind) {
        return new SimpleDateFormat(kind == 1 ? "yyyyMMddHHmmss" : "yyyyMMdd").format(new Date());
    }
}
