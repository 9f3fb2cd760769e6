package com.qihoo.safe.remotecontrol.util;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;

/**
 * Version, channel and build of the installed app, as the statistics SDK reads them.
 */
public class AppVersion {
    /**
     * Uses the context the statistics SDK keeps from its start; "" before that.
     */
    public static String getVersionName() {
        return ReportUtils.getVersionName(ReportSettings.getContext());
    }

    public static String getVersionName(Context context) {
        return ReportUtils.getVersionName(context);
    }

    public static String getChannel(Context context) {
        return ReportUtils.getChannel(context);
    }

    /**
     * The version code, as text.
     */
    public static String getBuildId(Context context) {
        return String.valueOf(ReportUtils.getVersionCode(context));
    }
}
