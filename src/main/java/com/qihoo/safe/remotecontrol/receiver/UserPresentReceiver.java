package com.qihoo.safe.remotecontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.safe.remotecontrol.service.PhoneStateService;

/**
 * When the user unlocks the phone while a call waits in PhoneStateService's session, the call
 * requests are checked again so the waiting call can be answered.
 */
public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PhoneStateService service = (PhoneStateService) PhoneStateService.getAppContext();
        if (service != null && service.isSessionActive()) {
            service.onSessionStart();
        }
    }
}
