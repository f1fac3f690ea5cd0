package core.util;

import waon.app.App;

public class DisplayUtil {

    /** The display's width in pixels. */
    public static int getWidth() {
        return App.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }
}
