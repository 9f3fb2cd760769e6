/*
 * Service that prepares settings, the dispatcher and the uploader, then runs SurvivalTask on a
 * thread named "ss" for background activity uploads. Binding returns a plain local binder, and
 * start requests only ask to be kept alive.
 */
package com.qihoo.sdk.report.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.common.SurvivalStore;
import com.qihoo.sdk.report.dispatch.ReportDispatcher;

/**
 * 负责后台活跃数据上传的服务。
 */
public class SurvivalService extends Service {

    private IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        try {
            // Settings are initialized on every creation, while the dispatcher and uploader below
            // are initialized only if not done yet.
            ReportSettings.init(getApplicationContext());

            if (!ReportDispatcher.isInitialized()) {
                ReportDispatcher.init(getApplicationContext());
            }
            if (!ReportUploader.isInitialized()) {
                ReportUploader.init(getApplicationContext());
            }
            ReportUtils.logDebug("SurvivalService","后台活跃上传服务已启动");
            // The task runs on its own thread so onCreate returns without waiting; each creation
            // of the service starts a new thread.
            new Thread(new SurvivalTask(this), "ss").start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Clears the stored send date and resets the send time, so the survival data counts as not yet
     * sent.
     */
    static void resetSurvivalSendState(Context context) {//清空已发送标志
        SurvivalStore.clearKey(context, SurvivalStore.SurvivalKey.SurvivalSendDate.name());
        SurvivalStore.resetKey(context, SurvivalStore.SurvivalKey.SurvivalSendTime.name());
    }
}
