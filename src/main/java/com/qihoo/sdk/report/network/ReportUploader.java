package com.qihoo.sdk.report.network;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.dispatch.ReportDispatcher;
import com.qihoo.sdk.report.event.ReportItem;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends records to the collector. The body is a form: k = the app key, d = Base64 of the gzipped
 * JSON. Queued records go grouped by type, named ones under their name within the type:
 * {"event":[...], "activity":{"<session>":[...]}, ...}. After a failed send the next one goes to
 * the other address (main or backup); HttpNetworkSender returns to the main one on success.
 */
public class ReportUploader {
    public static boolean useBackupUrl = false;
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean isInitialized() {
        return context != null;
    }

    /**
     * Sends one JSON at once, outside the queue.
     */
    public static boolean upload(Context ctx, JSONObject root) {
        return send(ctx, root).isSuccess();
    }

    /**
     * Uploads one batch of queued records: removed from the queue when sent, queued again
     * otherwise.
     */
    public static void upload() {
        List<ReportItem> items = ReportDispatcher.getPendingReports(context);
        if (items.isEmpty()) {
            return;
        }
        boolean sent = false;
        try {
            JSONObject root = new JSONObject();
            for (ReportItem item : items) {
                JSONObject holder = root;
                String key = item.type;
                if (item.name != null) {
                    holder = root.optJSONObject(item.type);
                    if (holder == null) {
                        holder = new JSONObject();
                        root.put(item.type, holder);
                    }
                    key = item.name;
                }
                JSONArray list = holder.optJSONArray(key);
                if (list == null) {
                    list = new JSONArray();
                    holder.put(key, list);
                }
                list.put(item.data);
            }
            sent = send(context, root).isSuccess();
        } catch (Exception e) {
            ReportUtils.logDebug("Upload", String.valueOf(e));
        } finally {
            for (ReportItem item : items) {
                if (sent) {
                    ReportDispatcher.removeReport(context, item.id);
                } else {
                    ReportDispatcher.cacheReport(context, item.id);
                }
            }
        }
    }

    private static SendResult send(Context ctx, JSONObject root) {
        SendResult result = new SendResult();
        try {
            String body = "k=" + URLEncoder.encode(ReportUtils.getAppKey(ctx), "UTF-8")
                    + "&d=" + URLEncoder.encode(ReportUtils.compressToBase64(root.toString()), "UTF-8");
            result = HttpNetworkSender.getInstance(0).send(ctx, body);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        }
        ReportUtils.logDebug("Upload", result.isSuccess() + "," + result.getMessage());
        if (!result.isSuccess()) {
            useBackupUrl = !useBackupUrl;
        }
        return result;
    }

    /**
     * The network category sent as "tt": 1 2G, 2 3G, 3 4G, -101 Wi-Fi, -1 none, 0 unknown.
     */
    public static int getNetworkType(Context ctx) {
        return ReportUtils.getNetworkCategory(ctx);
    }
}
