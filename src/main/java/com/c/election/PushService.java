/*
 * Android service that builds the push stack when created and tears it down when destroyed.
 * initialize creates the server, client, election and manager only if each is missing, so a repeat
 * call keeps the existing objects; it then caches the ServerNode binder that onBind returns and
 * sets a wake-up alarm for reconnecting. Status callbacks set that alarm again on disconnect and
 * cancel it on connect, while incoming messages and acks are only logged. getApplicationContext is
 * overridden to return the context given to initialize, which getAppId and getPushDeviceId read.
 */
package com.c.election;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.net.common.DeviceIdUtil;
import com.net.common.Intervals;
import com.net.common.Logger;
import com.net.common.Utils2;
import com.net.common.WakeupAlarmUtil;
import com.c.election.connect.ConnectSession;
import com.melvirex.election.connect.message.PushMessage;

public class PushService extends Service {
    private static final String TAG = "QPushService";

    private MonitorServer monitorServer;
    private MonitorClient monitorClient;

    private ServerNodeElection election; //策略选举

    private PushManager pushManager; //推送管理器

    private long reconnectInterval;

    private ServerNode.Stub binder; //服务端进行绑定

    private Context context;

    public void initialize(Context context) {
        Logger.debug(TAG, "initial");
        this.context = context;
        // Reads the device id through getApplicationContext, which returns the field assigned just
        // above, so this line must stay after that assignment.
        Intervals.prefix = getPushDeviceId(); // the server list query carries it

        if (null == monitorServer) {
            monitorServer = new MonitorServer(this, this.context);
        }

        if (null == monitorClient) {
            // The client id is the app id from manifest metadata, and the token is the device id.
            monitorClient = new MonitorClient(this, this.context, monitorServer, getAppId(), getPushDeviceId());
        }

        if (null == election) {
            election = new ServerNodeElection(this.context, getFlags());
        }

        if (null == pushManager) { //推送管理器,决定本app是server 还是client
            // Building the manager starts the server, the client pointed at this app, and the
            // election.
            pushManager = new PushManager(this.context, monitorServer, monitorClient, election);
        }

        Intent intent = new Intent("com.qihoo360.kidwatch.persistentconn.ACTION_BIND_SERVICE");
        // The cast holds because MonitorServer hands out a ServerNode.Stub for this action.
        binder = (ServerNode.Stub) pushManager.onBind(intent); //服务端绑定
        // Sets the reconnect wake-up at once; a CONNECTED status cancels it.
        scheduleReconnect();

        Logger.debug(TAG, "initial done, deviceId=" + Intervals.prefix);
    }

    public void destroy() {
        Logger.debug(TAG, "destroy");

        if (null != pushManager) {
            pushManager.stop();
            pushManager = null;
        }

        // Cancelled here because PushManager.stop does not touch the wake-up alarm.
        WakeupAlarmUtil.cancelWakeup(context);
    }

    public void onMessage2(PushMessage message) {
        // Decodes the payload with the platform default charset.
        String text = new String(message.message);
        Logger.debug(TAG, "onMessage, id=" + message.messageId + ", getAppId=" + message.appId + ", message=" + text);
    }

    public void onReceiveAck(String appId) {
        Logger.debug(TAG, "onReceiveAck, ack=" + appId);
    }

    public void onRegistrationStateChanged(String appId, boolean registered, int reason) {
        Logger.debug(TAG,
                "onRegistrationStateChanged, appId=" + appId + ", registered=" + registered + ", reason=" + reason);
    }

    public void onConnectionStatusChanged(ConnectSession.ConnectStatus status, int reason) {
        Logger.debug(TAG, "onConnectionStatusChanged, status=" + status + ", reason=" + reason);

        // Any other status leaves the alarm as it is.
        if (ConnectSession.ConnectStatus.DISCONNECTED == status) {
            scheduleReconnect();
        } else if (ConnectSession.ConnectStatus.CONNECTED == status) {
            WakeupAlarmUtil.cancelWakeup(context);
        }
    }

    public String getAppId() {
        return Utils2.getMetaData(getApplicationContext(), "QHPUSH_APPID");
    }

    public String getPushDeviceId() {
        return DeviceIdUtil.getDeviceId(getApplicationContext());
    }

    public int getFlags() {
        return 0;
    }

    public boolean isAlive() { //服务是否活着
        // MonitorServer's binder checks this before every remote call; this class always reports
        // alive.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug(TAG, "onCreate");
        initialize(super.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug(TAG, "onDestroy");
        destroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind, intent=" + intent);

        // Once initialized, any intent with a non-empty action gets the cached binder; the action
        // itself is not compared here.
        return null != intent && !TextUtils.isEmpty(intent.getAction()) && null != pushManager ?
                binder : null;
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    private void scheduleReconnect() {
        // Zero means the default: with reconnectInterval 0 the wake-up is set 75000 ms, 75 s,
        // ahead.
        WakeupAlarmUtil.arrangeWakeup(context, 0 != reconnectInterval ?
                reconnectInterval :
                75000L);
    }
}
