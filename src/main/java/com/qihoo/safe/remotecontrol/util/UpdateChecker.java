/*
 * Runs the update check and the download on new threads and reports back only through broadcasts.
 * check fetches the server's JSON, compares its versionCode with the installed one and broadcasts
 * the result. startUpgrade fetches again to get the package address, streams the package into the
 * external cache with progress broadcasts, listens for a cancel broadcast meanwhile, and opens the
 * installer on success. Both share one static OkHttpClient and the fetch helper, which builds the
 * query from the installed version code.
 */
package com.qihoo.safe.remotecontrol.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks the update server for the newest version and downloads it. The server answers
 * GET {@link #CHECK_URL}?version=&lt;versionCode&gt;&amp;type=&lt;type&gt;&amp;src=&lt;source&gt; with
 * {"versionCode": n, "versionName": "x.y", "url": "&lt;apk address&gt;"}.
 * Work runs on its own thread; results are broadcast: {@link #ACTION_CHECKED} (extra "newer"),
 * {@link #ACTION_PROGRESS} (extra "progress", 0..100) and {@link #ACTION_DOWNLOADED} (extra "ok").
 * The broadcast {@link #ACTION_CANCEL} stops a running download.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    static final String CHECK_URL = "http://update.remoteassist.example/update/check";
    public static final String ACTION_CHECKED = "com.qihoo.safe.remotecontrol.update.CHECKED";
    public static final String ACTION_PROGRESS = "com.qihoo.safe.remotecontrol.update.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.qihoo.safe.remotecontrol.update.DOWNLOADED";
    public static final String ACTION_CANCEL = "com.qihoo.antivirus.update.action.CANCEL_E";

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Gson fills this from the server JSON by field name; fields missing from the reply stay 0 or
     * null.
     */
    private static class UpdateInfo {
        int versionCode;
        String versionName;
        String url;
    }

    /**
     * Falls back to 0 if the package is not found, so any server version above 0 then counts as
     * newer.
     */
    private static int currentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static UpdateInfo fetch(Context context, int type, String source) throws IOException {
        // Only the source is URL-encoded; type and the version code are ints and need no encoding.
        String url = CHECK_URL + "?version=" + currentVersion(context) + "&type=" + type + "&src=" + Uri.encode(source);
        // execute blocks until the reply arrives, so fetch must run off the main thread, as both
        // callers do.
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("update check failed: " + response.code());
            }
            return new Gson().fromJson(response.body().charStream(), UpdateInfo.class);
        } finally {
            // The body is closed on every path, including after a non-success code has thrown.
            response.body().close();
        }
    }

    /**
     * Checks in the background; type 3 with source "1" is the launcher's daily check.
     */
    public static void check(final Context context, final int type, final String source) {
        new Thread() {
            @Override
            public void run() {
                // The intent is created before the fetch, so a failed check still broadcasts
                // ACTION_CHECKED, just without the "newer" extra.
                Intent result = new Intent(ACTION_CHECKED);
                try {
                    UpdateInfo info = fetch(context, type, source);
                    LogUtil.logDebug(TAG, "newest version " + info.versionName);
                    // Only a strictly greater code counts: for example, server 12 against
                    // installed 12 gives false.
                    result.putExtra("newer", info.versionCode > currentVersion(context));
                } catch (IOException | RuntimeException e) {
                    LogUtil.logWarning(TAG, "check failed " + e);
                }
                context.sendBroadcast(result);
            }
        }.start();
    }

    /**
     * The check a user asks for.
     */
    public static void checkUpdate(Context context) {
        // Type 1 with source "1" are the same values startUpgrade passes when it fetches the
        // download address.
        check(context, 1, "1");
    }

    /**
     * Downloads the newest version with progress broadcasts, then opens the package installer.
     */
    public static void startUpgrade(Context context) {
        // The thread outlives the caller and registers a receiver, so it keeps the application
        // context.
        final Context app = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                // A one-element array lets the anonymous receiver set the flag that the download
                // loop reads; the receiver runs on the main thread and the loop on this thread.
                final boolean[] cancelled = {false};
                BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        cancelled[0] = true;
                    }
                };
                // Cancel broadcasts count only between this registration and the unregister below,
                // which runs after both success and IOException.
                app.registerReceiver(cancelReceiver, new IntentFilter(ACTION_CANCEL));
                // Each download overwrites the same file.
                File apk = new File(app.getExternalCacheDir(), "update.apk");
                boolean ok = false;
                try {
                    // A second fetch supplies the package address, so the download does not rely
                    // on the earlier check's result.
                    Response response = client.newCall(new Request.Builder().url(fetch(app, 1, "1").url).build()).execute();
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("download failed: " + response.code());
                    }
                    long total = response.body().contentLength();
                    InputStream in = response.body().byteStream();
                    OutputStream out;
                    try {
                        // If the file cannot be opened, the input stream is closed here, because
                        // the finally below does not yet cover it.
                        out = new FileOutputStream(apk);
                    } catch (IOException e) {
                        in.close();
                        throw e;
                    }
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int percent = -1;
                        // Stops when read returns -1 at end of stream or once a cancel arrived;
                        // the flag is checked before each read, so a cancel takes effect after the
                        // current chunk.
                        for (int n; !cancelled[0] && (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Broadcasts only when the whole percent changes: with total 40000,
                            // the first 8192 bytes give 819200 / 40000 = 20, and 16384 give 40.
                            // With no known length (total 0 or -1), nothing is broadcast.
                            if (total > 0 && done * 100 / total != percent) {
                                percent = (int) (done * 100 / total);
                                app.sendBroadcast(new Intent(ACTION_PROGRESS).putExtra("progress", percent));
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // A cancelled download leaves ok false, and the partial file stays on disk.
                    ok = !cancelled[0];
                } catch (IOException e) {
                    LogUtil.logWarning(TAG, "download failed " + e);
                }
                app.unregisterReceiver(cancelReceiver);
                // Sent for success, failure and cancel alike, so receivers can close their
                // progress dialog.
                app.sendBroadcast(new Intent(ACTION_DOWNLOADED).putExtra("ok", ok));
                if (ok) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                    // application context.
                    app.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }.start();
    }
}
