package com.qihoo.sdk.report.common;

import android.content.Context;

/**
 * State of the daily active ("survival") upload.
 */
public class SurvivalStore {
    public enum SurvivalKey {
        /** Day of the last successful upload, yyyyMMdd. */
        SurvivalSendDate,
        /** Time of the last successful upload, in milliseconds. */
        SurvivalSendTime,
    }

    public static void clearKey(Context context, String key) {
        PreferenceHelper.removeKey(context, key);
    }

    public static void resetKey(Context context, String key) {
        PreferenceHelper.putLong(context, key, 0);
    }
}
