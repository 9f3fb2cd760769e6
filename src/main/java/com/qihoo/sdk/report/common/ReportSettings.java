package com.qihoo.sdk.report.common;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.config.ReportItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Settings of the SDK. The server sends them as Base64 of gzipped JSON; refresh stores each key in
 * the preference store, where the getters below and the rest of the SDK (debugMode,
 * enabledManualMode, enableBackgroundUpload, DataUploadLevelPage, tag, uid, channel) read them.
 * Until the first refresh every getter gives its default.
 */
public class ReportSettings {
    public static String reportUrl = "http://stats.remoteassist.example/stats";
    public static String backupUrl = "http://stats-backup.remoteassist.example/stats";
    private static String settingsUrl = "http://stats.remoteassist.example/settings";
    /**
     * SDK error reports sent by this process; sendEvent stops at 3.
     */
    public static int dcsdkReportCount = 0;
    private static final String[] SAMPLING_PLANS = {"activity", "A", "B"};
    private static Context context;

    /**
     * Keeps the application context; the settings themselves are read from the store on use.
     */
    public static void load(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * For entry points that can run before StatAgent.init.
     */
    public static void init(Context ctx) {
        if (context == null) {
            load(ctx);
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Fetches the settings for this app key and stores every key. Network work: runs on the
     * worker thread.
     */
    public static void refresh(Context ctx) throws Exception {
        URL url = new URL(settingsUrl + "?k=" + URLEncoder.encode(ReportUtils.getAppKey(ctx), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = connection.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        } finally {
            connection.disconnect();
        }
        JSONObject settings = new JSONObject(ReportUtils.decompressFromBase64(out.toString("UTF-8").trim()));
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            PreferenceStore.put(ctx, key, settings.get(key));
        }
        ReportUtils.logDebug("Settings", settings.toString());
    }

    /**
     * Bit 1 adds the sample flags to the common data; bit 2 sends the SDK's own errors. A null
     * context (settings not loaded yet) gives 0.
     */
    public static long getReportFlags(Context ctx) {
        return ctx == null ? 0 : PreferenceHelper.getLong(ctx, "ReportFlags", 0);
    }

    /**
     * All items are enabled until the server says otherwise.
     */
    public static ReportItem getReportItem(Context ctx) {
        return new ReportItem(PreferenceHelper.getLong(ctx, "ReportItems", -1L));
    }

    /**
     * Sampling: each plan has a rate in percent ("SamplingPlan" + plan, default 100), and this
     * install falls in one fixed bucket 0-99, drawn once; the plan reports when bucket < rate.
     */
    public static boolean shouldReport(Context ctx, String plan) {
        long bucket = PreferenceHelper.getLong(ctx, "SampleBucket", -1);
        if (bucket < 0) {
            bucket = new Random().nextInt(100);
            PreferenceHelper.putLong(ctx, "SampleBucket", bucket);
        }
        return bucket < PreferenceHelper.getLong(ctx, "SamplingPlan" + plan, 100);
    }

    /**
     * One bit per sampling plan that this install reports: 0 activity, 1 A, 2 B.
     */
    public static long getSampleFlags(Context ctx) {
        long flags = 0;
        for (int i = 0; i < SAMPLING_PLANS.length; i++) {
            if (shouldReport(ctx, SAMPLING_PLANS[i])) {
                flags |= 1L << i;
            }
        }
        return flags;
    }

    /**
     * Ticks the upload timer runs after its last restart before it stops.
     */
    public static long getMaxTicks(Context ctx) {
        return PreferenceHelper.getLong(ctx, "MaxTicks", 3);
    }

    /**
     * Longest wait, in seconds, for the first tick after a restart; a longer one stops the timer.
     */
    public static long getMaxFirstDelay(Context ctx) {
        return PreferenceHelper.getLong(ctx, "MaxFirstDelay", 30);
    }

    /*
     * Upload intervals in seconds, per network and level, e.g. key "WifiTraffic_L5".
     */
    public static long get3GTraffic(Context ctx, StatAgent.UploadLevel level) {
        return PreferenceHelper.getLong(ctx, "3GTraffic_" + level.name(), 180);
    }

    public static long get4GTraffic(Context ctx, StatAgent.UploadLevel level) {
        return PreferenceHelper.getLong(ctx, "4GTraffic_" + level.name(), 120);
    }

    public static long getWifiTraffic(Context ctx, StatAgent.UploadLevel level) {
        return PreferenceHelper.getLong(ctx, "WifiTraffic_" + level.name(), 60);
    }

    public static long getDefaultTraffic(Context ctx, StatAgent.UploadLevel level) {
        return PreferenceHelper.getLong(ctx, "DefaultTraffic_" + level.name(), 300);
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getStoredImei2(Context ctx) {
        return PreferenceHelper.getString(ctx, "imei2", null);
    }

    public static void setStoredImei2(Context ctx, String imei2) {
        PreferenceHelper.putString(ctx, "imei2", imei2);
    }
}
