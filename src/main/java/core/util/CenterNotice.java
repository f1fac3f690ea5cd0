package core.util;

import android.content.Context;

import waon.core.RequestParams;
import waon.core.Server;
import waon.core.Storage;

/** The centre's notice for the widget: 1 shows the star, 2 the plain layout, 0 a failure. */
public class CenterNotice {

    public int getStatus(Context context) {
        return ask(context, "calendar");
    }

    public int getTapStatus(Context context) {
        return ask(context, "tap");
    }

    /** Keeps the time of each success under CNT_ACCSESS_SUCCESS_DATE. */
    private int ask(Context context, String call) {
        RequestParams params = new RequestParams();
        params.put("call", call);
        params.setRetry(false);
        if (Server.request("41110", params) != 0) {
            return 0;
        }
        Storage.putValue(context, "CNT_ACCSESS_SUCCESS_DATE", DateUtil.getDateString(1), 14);
        try {
            return Integer.parseInt(Server.getResponse().get("notice_status"));
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }
}
