/*
 * Thin wrappers over Android SharedPreferences for string, boolean and long values. The overloads
 * without a file name use the "remote_control" file. Every call opens its file through getPrefs,
 * which adds MODE_MULTI_PROCESS so reads can see values written by other processes of the app.
 * Writes use commit, so they block until the value is stored. registerPrefListener attaches only
 * to the default file, so its listeners never see changes made in other files.
 */
package com.qihoo.safe.remotecontrol.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    private static final String TAG = "RemoteControl.PrefUtils";
    private static final String PREF_FILE_NAME = "remote_control";

    public static SharedPreferences getPrefs(Context context, String prefFileName, int prefMode) {
        // OR-ing in MODE_MULTI_PROCESS makes the platform check the file for changes on disk even
        // after it has been loaded. Callers here pass MODE_PRIVATE, giving MODE_PRIVATE |
        // MODE_MULTI_PROCESS.
        return context.getSharedPreferences(prefFileName, prefMode | Context.MODE_MULTI_PROCESS);
    }

    public static String getStringPref(Context context, String key, String def) {
        return getStringPref(context, PREF_FILE_NAME, key, def);
    }

    public static void setStringPref(Context context, String key, String value) {
        setStringPref(context, PREF_FILE_NAME, key, value);
    }

    public static boolean getBooleanPref(Context context, String key, boolean def) {
        return getBooleanPref(context, PREF_FILE_NAME, key, def);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        setBooleanPref(context, PREF_FILE_NAME, key, value);
    }

    public static long getLongPref(Context context, String key, long def) {
        return getLongPref(context, PREF_FILE_NAME, key, def);
    }

    public static void setLongPref(Context context, String key, long value) {
        setLongPref(context, PREF_FILE_NAME, key, value);
    }

    public static String getStringPref(Context context, String prefFileName, String key, String def) {
        SharedPreferences prefs = getPrefs(context, prefFileName, Context.MODE_PRIVATE);

        // Reads the value twice, once for the log line and once for the return. Both reads use the
        // same default, so a missing key is logged and returned as def.
        LogUtil.logDebug(TAG, "getStringPref " + key + ", " +prefs.getString(key, def));
        return prefs.getString(key, def);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setStringPref(Context context, String prefFileName, String key, String value) {
        LogUtil.logDebug(TAG, "setStringPref " + key + ", " + value);
        SharedPreferences prefs = getPrefs(context, prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, value);
        // commit writes synchronously; its success flag is ignored here.
        ed.commit();
    }

    public static boolean getBooleanPref(Context context, String prefFileName, String key, boolean def) {
        // Logs the current time rather than the value read, unlike getStringPref.
        LogUtil.logDebug(TAG, "getBooleanPref " + key + ", " + System.currentTimeMillis());
        SharedPreferences prefs = getPrefs(context, prefFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, def);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setBooleanPref(Context context, String prefFileName, String key, boolean value) {
        LogUtil.logDebug(TAG, "setBooleanPref " + key + ", " + System.currentTimeMillis());
        SharedPreferences prefs = getPrefs(context, prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    public static long getLongPref(Context context, String prefFileName, String key, long def) {
        LogUtil.logDebug(TAG, "getLongPref " + key + ", " + System.currentTimeMillis());
        SharedPreferences prefs = getPrefs(context, prefFileName, Context.MODE_PRIVATE);
        return prefs.getLong(key, def);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setLongPref(Context context, String prefFileName, String key, long value) {
        LogUtil.logDebug(TAG, "setLongPref " + key + ", " + System.currentTimeMillis());
        SharedPreferences prefs = getPrefs(context, prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(key, value);
        ed.commit();
    }

    public static void registerPrefListener(Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences prefs = getPrefs(context, PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Only changes to the default "remote_control" file reach the listener. FeedbackReporter
        // depends on this to track its flag.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

}
