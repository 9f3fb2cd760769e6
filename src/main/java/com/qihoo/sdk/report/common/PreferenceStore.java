package com.qihoo.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store over SharedPreferences. The default file holds the SDK state and the
 * settings the server sends; other files are named by the caller. Numbers are stored as Long,
 * flags as Boolean and everything else as String, so a value reads back with the type it was
 * written with.
 */
public class PreferenceStore {
    private static final String FILE_NAME = "QH_SDK_Prefs";

    private static SharedPreferences prefs(String fileName, Context context) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static <T> T get(Context context, String key, T defaultValue) {
        return getFromFile(FILE_NAME, context, key, defaultValue);
    }

    /**
     * Returns defaultValue when the key is absent or holds a value of another type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFromFile(String fileName, Context context, String key, T defaultValue) {
        Object value = prefs(fileName, context).getAll().get(key);
        if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
            return defaultValue;
        }
        return (T) value;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context, key, Boolean.valueOf(defaultValue));
    }

    public static String getString(Context context, String key, String defaultValue) {
        return get(context, key, defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        putInFile(FILE_NAME, context, key, value);
    }

    /**
     * Written with commit(), so a read on another thread right after sees the value.
     */
    public static void putInFile(String fileName, Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(fileName, context).edit();
        if (value instanceof Number) {
            editor.putLong(key, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.commit();
    }

    public static void setPreference(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void setPreferenceInFile(String fileName, Context context, String key, long value) {
        putInFile(fileName, context, key, value);
    }

    public static void remove(Context context, String key) {
        prefs(FILE_NAME, context).edit().remove(key).commit();
    }
}
