/*
 * Manual mode counts as on only when the stored "enabledManualMode" long is exactly 1; a missing
 * key falls back to 0, which means off.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.PreferenceHelper;

public class ManualModeConfig {
    private static long manualModeDefault = 0;

    public static boolean isManualModeEnabled(Context context) {
        return PreferenceHelper.getLong(context, "enabledManualMode", manualModeDefault) == 1;
    }
}
