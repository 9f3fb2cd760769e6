/*
 * Runnable that builds and sends one custom event on the StatAgent worker thread. It does nothing
 * unless report item 16 is enabled and the sampling check for the policy's name passes. Events at
 * level L9 are wrapped and uploaded at once through StatAgent.sendJson; if that upload fails, they
 * fall back to the local dispatcher queue at L5. Events at every other level go through
 * EventSender on the shared worker handler.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.sender.EventSender;
import com.qihoo.sdk.report.model.EventRecord;
import com.qihoo.sdk.report.common.PayloadBuilder;
import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.dispatch.ReportDispatcher;

import java.util.HashMap;

import org.json.JSONObject;

final class SendEventTask implements Runnable {
    final Context context;
    final StatAgent.SamplingPolicy policy;
    final String eventName;
    final String label;
    final HashMap params;
    final int value;
    /**
     * Nullable boxed value passed on to EventRecord; StatAgent.enqueueEvent calls it
     * durationMillis, and its three public callers pass null.
     */
    final Long extra;
    final StatAgent.UploadLevel level;

    SendEventTask(
            Context context, StatAgent.SamplingPolicy policy,
            String eventName, String label, HashMap params, int value, Long extra, StatAgent.UploadLevel level
    ) {
        this.context = context;
        this.policy = policy;
        this.eventName = eventName;
        this.label = label;
        this.params = params;
        this.value = value;
        this.extra = extra;
        this.level = level;
    }

    @Override
    public void run() {
        try {
            if (ReportSettings.getReportItem(context).isEnabled(16)) {
                boolean shouldReport = ReportSettings.shouldReport(context, policy.name());
                ReportUtils.logDebug("QHStatAgent", "SamplingPlan:" + policy.name() + ",shouldReport:" + shouldReport);
                if (shouldReport) {
                    EventRecord record = new EventRecord(eventName, label, params, value, extra, context);
                    // L9 means an immediate upload; when the upload fails, the same payload is
                    // queued through ReportDispatcher at L5 instead of being dropped.
                    if (level == StatAgent.UploadLevel.L9) {
                        JSONObject obj = PayloadBuilder.buildPayload(record);
                        if (!StatAgent.sendJson(context, "event", obj, null, 0)) {
                            ReportUtils.logDebug("QHStatAgent", "发送失败，加入本地缓存");
                            ReportDispatcher.reportEvent(context, obj, false, StatAgent.UploadLevel.L5);
                        }
                    } else {
                        EventSender.send(StatAgent.worker, context, record, level);
                    }
                }
            }
        } catch (Exception e) {
            if (ReportUtils.isBitSet(ReportSettings.getReportFlags(context),
                    2)) {
                String errorInfo = ReportUtils.getStackTraceString(e);
                StatAgent.reportEvent(context, errorInfo, "dcsdk");
            }
        }
    }
}
