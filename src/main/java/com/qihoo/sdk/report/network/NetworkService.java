/*
 * Background service that keeps the upload timer running. onCreate registers the network listener
 * once, makes sure the dispatcher and uploader are initialized, installs a ServiceStopListener so
 * the service stops itself when the timer stops, and starts the timer with the configured tick
 * limit. onStartCommand can toggle debug logging and, after the first start, request an immediate
 * upload; each start resets the tick count so the timer runs longer. onDestroy unregisters the
 * listener and stops the timer.
 */
package com.qihoo.sdk.report.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.dispatch.ReportDispatcher;
import com.qihoo.sdk.report.timer.UploadTimer;

/**
 * 连续后台服务，主要用来处理定时器的启动、停止
 *
 * @see UploadTimer
 */
public class NetworkService extends Service {

    private IBinder binder = new LocalBinder();
    private boolean initialized = false;
    /**
     * Package-visible so ServiceStopListener can skip stopSelf once the service is already being
     * destroyed.
     */
    boolean destroyed = false;
    /**
     * True until the first onStartCommand, so the "immediately" extra is ignored on the start that
     * follows onCreate's own timer start.
     */
    private boolean firstStart = true;
    private NetworkMonitor.NetworkStateListener networkListener = new NetworkChangeListener(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        try {
            if (!initialized) {
                NetworkMonitor.addListener(getApplicationContext(), networkListener);
                initialized = true;
            }
            if (!ReportDispatcher.isInitialized()) {
                ReportDispatcher.init(getApplicationContext());
            }
            if (!ReportUploader.isInitialized()) {
                ReportUploader.init(getApplicationContext());
            }

            UploadTimer.getInstance(getApplicationContext()).setListener(new ServiceStopListener(this));
            long level = ReportSettings.getMaxTicks(this);
            UploadTimer.getInstance(getApplicationContext()).start(level);
        } catch (Exception e) {
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (StatAgent.isDebug()) {
                Log.i("NetworkService", "onStartCommand:isDestroy=" + destroyed + ",isFrist=" + firstStart);
            }
            if (intent != null) {
                if (intent.hasExtra("EnableLogging")) {
                    StatAgent.setDebugMode(intent.getBooleanExtra("EnableLogging", false));
                }
                if (intent.hasExtra("immediately") && !firstStart) {
                    ReportUtils.logDebug("NetworkService","immediately");
                    UploadTimer.getInstance(getApplicationContext()).requestUpload();
                }
            }
            firstStart = false;
            destroyed = false;
            // Resetting the count postpones the point where onTick stops the timer after maxTicks
            // ticks.
            UploadTimer.getInstance(getApplicationContext()).resetTickCount();
        } catch (Exception e) {
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (StatAgent.isDebug()) {
                Log.i("NetworkService", "onDestroy");
            }
            destroyed = true;
            // Reset so the next start after destruction again ignores "immediately".
            firstStart = true;
            NetworkMonitor.removeListener(getApplicationContext(), networkListener);
            UploadTimer.getInstance(getApplicationContext()).stop();
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
