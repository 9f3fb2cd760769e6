/*
 * Runnable posted by StatAgent.init that refreshes report settings on the worker thread; any
 * exception from the refresh is ignored.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportSettings;

final class InitTask implements Runnable {
    final Context context;

    InitTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            ReportSettings.refresh(context);
        } catch (Exception ignore) {
        }
    }
}
