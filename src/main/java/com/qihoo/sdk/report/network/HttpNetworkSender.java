/*
 * Sends one report payload as a UTF-8 form-encoded HTTP POST and turns the outcome into a
 * SendResult. getInstance hands out one shared instance, and each call overwrites the static mode
 * that getMode returns. createPost picks the primary or backup URL from
 * ReportUploader.useBackupUrl; a 2xx reply clears that flag and stores the resolved address of the
 * primary host under "LastIP". Each send builds its own DefaultHttpClient and shuts it down
 * afterwards.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.common.PreferenceHelper;
import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * HTTP传输
 */
public class HttpNetworkSender implements NetworkSender {
    /**
     * Read once at class load, so later changes to ReportSettings.reportUrl are not seen here.
     */
    private static String reportUrl = ReportSettings.reportUrl;
    private static HttpNetworkSender instance;
    /**
     * Static, so the last mode passed to getInstance applies to every holder of the instance.
     */
    private static int mode;

    @SuppressWarnings("deprecation")
    private HttpNetworkSender() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // Disable HTTP keep-alive globally
            System.setProperty("http.keepAlive", "false");
        }
    }

    @Override
    public SendResult send(Context context, String data) {
        SendResult result = new SendResult();
        HttpClient httpClient = null;
        try {
            HttpPost request = createPost(data);

            httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
            HttpResponse res = httpClient.execute(request);
            int status = res.getStatusLine().getStatusCode();
            ReportUtils.logDebug("Network", "post:" + status);
            // Success means any status from 200 to 299; the message holds the status as text, for
            // example "404".
            result.setSuccess(status >= 200 && status < 300);
            result.setMessage(status + "");

            if (!result.isSuccess() && StatAgent.isDebug()) {
                Log.w("QHStatAgent", "HTTP error response code was " + status + " from submitting event data: " + data);
            }
            if (result.isSuccess()) {
                ReportUploader.useBackupUrl = false;//发送成功
                // The primary host is resolved on port 80 only to record its IP; any exception
                // from here on is caught below, which replaces the message but leaves success
                // true.
                URL url = new URL(reportUrl);
                InetSocketAddress addr = new InetSocketAddress(url.getHost(), 80);
                PreferenceHelper.putString(context, "LastIP", addr.getAddress().getHostAddress());
            }
        } catch (AssertionError e) {
            if (isSocketNameError(e)) {
                throw HttpNetworkSender.<RuntimeException>sneakyThrow(new IOException(e.getMessage()));
            } else {
                throw e;
            }
        } catch (Exception e) {
            result.setMessage(e.getMessage());
            if (StatAgent.isDebug()) {
                Log.w("QHStatAgent", "Got exception while trying to submit event data: " + data, e);
            }
        } finally {
            // Shutting down the connection manager releases the client's connections whether the
            // request succeeded or failed.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    private static boolean isSocketNameError(AssertionError ex) {
        return ex.getCause() != null && ex.getMessage() != null && ex.getMessage().contains("getsockname failed");
    }

    @Override
    public int getMode() {
        return mode;
    }

    public static NetworkSender getInstance(int mode) {
        HttpNetworkSender.mode = mode;
        // Creation happens once; later calls only update the mode.
        if (instance == null) {
            instance = new HttpNetworkSender();
        }
        return instance;
    }

    static HttpPost createPost(String data) throws UnsupportedEncodingException {
        String postUrl = reportUrl;
        // The backup URL is used only while the flag is set; a successful send clears it.
        if (ReportUploader.useBackupUrl) {
            postUrl = ReportSettings.backupUrl;
        }

        HttpPost request = new HttpPost(postUrl);
        ReportUtils.logDebug("postUrl", postUrl);
        StringEntity se = new StringEntity(data, HTTP.UTF_8);
        se.setContentType("application/x-www-form-urlencoded");
        request.setEntity(se);
        return request;
    }

    // 以非受检方式抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
