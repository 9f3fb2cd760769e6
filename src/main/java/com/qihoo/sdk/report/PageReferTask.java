/*
 * Runnable that turns one page visit into an activity record on the StatAgent worker thread. It
 * chains visits through shared preferences: the page name stored last becomes this visit's
 * referer, the current page replaces it, and a "PageDepths" counter is read and then incremented.
 * The record goes to ReportDispatcher only when report item 11 is enabled and the "activity"
 * sampling check passes. In debug mode with a network available, it also triggers an upload right
 * away.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.PreferenceHelper;
import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.common.SessionStore;
import com.qihoo.sdk.report.dispatch.ReportDispatcher;

import org.json.JSONObject;

final class PageReferTask implements Runnable {
    final Context context;
    final String pageName;
    final long endTime;
    final long startTime;
    final String label;

    PageReferTask(Context context, String pageName, long endTime, long startTime, String label) {
        this.context = context;
        this.pageName = pageName;
        this.endTime = endTime;
        this.startTime = startTime;
        this.label = label;
    }

    @Override
    public void run() {
        try {
            if (!StatAgent.initialized)
                StatAgent.init(context);
            // The referer must be read before prePage is overwritten; otherwise a page would list
            // itself as its own referer.
            String referer = PreferenceHelper.getString(context, "prePage", null);
            ReportUtils.logDebug("QHStatAgent", "referer=" + referer);
            PreferenceHelper.putString(context, "prePage", pageName);
            ReportUtils.logDebug("QHStatAgent", "setReferer=" + pageName);
            // Depth starts at 1 when the key is missing, so the first page reports 1 and stores 2.
            long pageDepths = PreferenceHelper.getLong(context, "PageDepths", 1);
            ReportUtils.logDebug("QHStatAgent", "pageDepths=" + pageDepths);
            PreferenceHelper.putLong(context, "PageDepths", pageDepths + 1);
            // Example: start 1000 and end 4500 give a duration of 3500 ms.
            long duration = endTime - startTime;
            if (ReportSettings.getReportItem(context).isEnabled(11)
                    && ReportSettings.shouldReport(context, "activity")) {
                // The upload level comes from the "DataUploadLevel" + "Page" preference and
                // defaults to L5; valueOf throws on an unknown name, and that lands in the catch
                // block below.
                String scope = PreferenceHelper.getString(context, "DataUploadLevel" + StatAgent.PageScope.Page.name(), "L5");
                JSONObject obj = StatAgent.buildPageObject(pageName, startTime,
                        endTime, duration, label, referer, pageDepths);
                ReportUtils.logDebug("QHStatAgent", obj.toString());
                ReportDispatcher.reportActivity(context, SessionStore.getSessionKey(context),
                        obj, StatAgent.UploadLevel.valueOf(scope));
                if (StatAgent.isDebugMode(context)
                        && ReportUtils.isNetworkAvailable(context)) {
                    ReportUtils.logDebug("activityInfo", obj.toString());
                    ReportUtils.reportIfNotManual(context, true);
                }
            } else {
                ReportUtils.logDebug("QHStatAgent", "ActivityFlag:" + ReportSettings.getReportItem(context).isEnabled(11)
                        + ",shouldReport:" + ReportSettings.shouldReport(context, "activity"));
            }
        } catch (Exception e) {
            // report crash info
            if (ReportUtils.isBitSet(ReportSettings.getReportFlags(context),
                    2)) {
                StatAgent.reportEvent(context, ReportUtils.getStackTraceString(e), "dcsdk");
            }
        }
    }
}
