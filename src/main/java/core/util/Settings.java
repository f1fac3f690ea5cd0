package core.util;

import android.content.Context;

import framework.core.Config;

import waon.core.Storage;

/** The settings file and stored values for the widget, which runs without App. */
public class Settings {

    /** Loads the stored settings file, or the shipped one; false when it has no version. */
    public static boolean load(Context context, int slot) {
        Storage.init(context);
        return Storage.getSetting("INI_VER") != null;
    }

    public static String getString(Context context, String key) {
        return Storage.getSetting(key);
    }

    public static int getInt(Context context, String key) {
        return Config.getInt(key);
    }

    public static String getStateString(Context context, String key) {
        return Storage.getValue(context, key);
    }
}
