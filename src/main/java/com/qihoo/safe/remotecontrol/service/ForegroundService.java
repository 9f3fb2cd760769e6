package com.qihoo.safe.remotecontrol.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by PhoneStateService. It goes foreground under PhoneStateService's notification id, then
 * asks PhoneStateService (message 2) to go foreground under the same id and stop this service, so
 * PhoneStateService stays in the foreground without a visible notification.
 */
public class ForegroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(410385, new Notification());
        PhoneStateService service = (PhoneStateService) PhoneStateService.getAppContext();
        if (service != null) {
            service.getMessageHandler().sendEmptyMessage(2);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
