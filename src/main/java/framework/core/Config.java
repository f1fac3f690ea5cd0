package framework.core;

import waon.core.Storage;

/** The settings file, read through Storage. */
public class Config {

    public static boolean contains(String key) {
        return Storage.getSetting(key) != null;
    }

    public static String getString(String key) {
        return Storage.getSetting(key);
    }

    public static int getInt(String key) {
        return Integer.parseInt(Storage.getSetting(key));
    }

    /** The value split at the separator, null when the key is missing. */
    public static String[] getList(String key, String separator) {
        String value = Storage.getSetting(key);
        return value == null ? null : value.split(separator);
    }

    public static String getMessage(String key) {
        return Storage.getMessage(key);
    }
}
