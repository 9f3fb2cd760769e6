/*
 * Runnable posted by StatAgent.onPause on the timely worker. It saves the pause timestamp, then
 * records the session duration between resume and pause. A failure is reported as a "dcsdk" event
 * only when bit 2 of the report flags is set.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.common.SessionStore;

final class PauseTask implements Runnable {
    final Context context;
    final long pauseTime;
    final String sessionId;
    final long resumeTime;

    /**
     * The pause time comes before the resume time in the argument order, and StatAgent.onPause
     * passes end and then start to match it.
     */
    PauseTask(Context context, long pauseTime, String sessionId, long resumeTime) {
        this.context = context;
        this.pauseTime = pauseTime;
        this.sessionId = sessionId;
        this.resumeTime = resumeTime;
    }

    @Override
    public void run() {
        try {
            SessionStore.saveTimestamp(context, pauseTime);

            StatAgent.recordDuration(context, sessionId, resumeTime, pauseTime);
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
