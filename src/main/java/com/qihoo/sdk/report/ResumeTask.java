/*
 * Runnable posted by StatAgent.onResume on the timely worker that calls StatAgent.resumeSession,
 * which sends session data when a session is pending; an exception becomes a "dcsdk" event if bit
 * 2 of the report flags is set.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;

final class ResumeTask implements Runnable {
    final Context context;

    ResumeTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            StatAgent.resumeSession(context);
        } catch (Exception e1) {
            // report crash info
            if (ReportUtils.isBitSet(ReportSettings.getReportFlags(context),
                    2)) {
                String errorInfo = ReportUtils.getStackTraceString(e1);
                StatAgent.reportEvent(context, errorInfo, "dcsdk");
            }
        }
    }
}
