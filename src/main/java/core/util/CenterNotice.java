package core.util;

import android.content.Context;

import waon.core.Server;
import waon.core.Storage;

import java.io.IOException;
import java.util.Hashtable;

/** The centre's notice for the widget: 1 shows the star, 2 the plain layout, 0 a failure. */
public class CenterNotice {

    public int getStatus(Context context) {
        return ask(context, "calendar");
    }

    public int getTapStatus(Context context) {
        return ask(context, "tap");
    }

    /**
     * Posts straight to the centre, as the widget has no screen to show a failure on; keeps the time
     * of each success under CNT_ACCSESS_SUCCESS_DATE.
     */
    private int ask(Context context, String call) {
        Hashtable<String, String> answer;
        try {
            answer = Server.parse(Server.post(Settings.getString(context, "CENTER_URL"), "func_id=41110&call=" + call));
        }
        catch (IOException e) {
            return 0;
        }
        if (answer.containsKey("err_cd")) {
            return 0;
        }
        Storage.putValue(context, "CNT_ACCSESS_SUCCESS_DATE", DateUtil.getDateString(1), 14);
        try {
            return Integer.parseInt(answer.get("notice_status"));
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }
}
