/*
 * Static entry point that stores sessions, events, exceptions, terminate records and activity
 * records in one shared ReportStore built by ReporterFactory, then decides whether to start an
 * upload. Every method except applyReportPolicy calls init when the store is still null, so
 * callers need not initialize first; init must run prepare before create. Most report methods
 * finish with applyReportPolicy, which uploads at once only when the local policy mode is 1. The
 * pending, remove, cache and add methods pass straight through to the store for the upload side.
 */
package com.qihoo.sdk.report.dispatch;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.event.ReportItem;
import com.qihoo.sdk.report.common.ReportUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 上报事件记录器（入口）
 *
 * @see ReportStore 事件处理器
 */
public class ReportDispatcher {

    /**
     * Shared store set by init; null means not yet initialized, and each forwarding method checks
     * for that before use.
     */
    private static ReportStore reporter;

    public static void init(Context context) {
        ReporterFactory.prepare(context);
        reporter = ReporterFactory.create();
    }

    public static boolean isInitialized() {
        return reporter != null;
    }

    public static void reportWithInterval(Context context, JSONObject session, long interval, StatAgent.UploadLevel type) {
        if (reporter == null) {
            init(context);
        }
        reporter.saveSession(context, session, interval, type);
        // An interval of exactly 1 saves the session without checking the upload policy; any other
        // value, for example 0 or 30, goes on to applyReportPolicy.
        if (interval != 1) {
            applyReportPolicy(context);//上报策略判断
        }
    }

    public static void reportEvent(Context context, JSONObject event, boolean isEventCompleted, StatAgent.UploadLevel type) {
        if (reporter == null) {
            init(context);
        }
        reporter.saveRecord(context, "event", event, type);
        if (isEventCompleted) {
            applyReportPolicy(context);
        }
    }

    public static void reportException(Context context, String error, JSONObject exception, boolean isEventCompleted) {
        if (reporter == null) {
            init(context);
        }
        // Exceptions are stored under the given error name and always at level L5, whatever the
        // caller's level would be.
        reporter.saveNamedRecord(context, "exception", error, exception, StatAgent.UploadLevel.L5);
        if (isEventCompleted) {
            applyReportPolicy(context);
        }
    }

    public static void reportTerminate(Context context, JSONObject sile) {
        if (reporter == null) {
            init(context);
        }
        // Terminate records always trigger a policy check, unlike events and exceptions, which
        // wait for isEventCompleted.
        reporter.saveRecord(context, "terminate", sile, StatAgent.UploadLevel.L5);
        applyReportPolicy(context);
    }

    public static void reportActivity(Context context, String localClassName, JSONObject jsonObject, StatAgent.UploadLevel type) {
        if (reporter == null) {
            init(context);
        }
        // Activity records are keyed by the class name and, like terminate records, always trigger
        // a policy check.
        reporter.saveNamedRecord(context, "activity", localClassName, jsonObject, type);
        applyReportPolicy(context);
    }

    public static boolean hasPendingReports(Context context) {
        if (reporter == null) {
            init(context);
        }
        return reporter.hasPendingReports(context);
    }

    public static List getPendingReports(Context ctx) {
        if (reporter == null) {
            init(ctx);
        }
        return reporter.getPendingReports(ctx);
    }

    public static void removeReport(Context ctx, String eventId) {
        if (reporter == null) {
            init(ctx);
        }
        reporter.removeReport(ctx, eventId);
    }

    public static void cacheReport(Context context, String eventId) {
        if (reporter == null) {
            init(context);
        }
        reporter.cacheReport(context, eventId);
    }

    public static void addReport(Context context, ReportItem item) {
        if (reporter == null) {
            init(context);
        }
        reporter.addReport(context, item);
    }


    public static void applyReportPolicy(Context context) {
        // Any failure while reading the policy or uploading is swallowed so a reporting call never
        // throws to its caller; the stack trace prints only in debug mode.
        try {
            //根据策略判断是否上报
            int m = ReportUtils.getLocalReportPolicy(context);
            ReportUtils.logDebug("QHStore", "getReportPolicyMode=" + m);
            //1表示实时上报
            if (m == 1) {
                ReportUtils.reportIfNotManual(context, false);
            }
        } catch (Exception e) {
            if (StatAgent.isDebug()) {
                e.printStackTrace();
            }
        }
    }
}
