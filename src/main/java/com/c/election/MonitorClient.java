/*
 * Keeps this app registered with the current primary push app by sending it regular heart beats.
 * setPrimaryApp stops any earlier monitoring and starts it again. When this app is itself the
 * primary, beats go straight to the in-process MonitorServer; otherwise the client binds the
 * primary app's service and calls bindNode on the ServerNode it gets back. Each beat runs from a
 * Handler message, and after each beat an exact one-hour alarm is set again; the alarm's broadcast
 * posts the same message, so the loop keeps going. The stopped, receiverRegistered and
 * serviceBound flags stop the receiver from being registered twice and a binding from being
 * released twice.
 */
package com.c.election;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.net.common.Logger;
import com.melvirex.election.connect.message.PushMessage;

import java.lang.ref.WeakReference;

/**
 * Sends heart beats to the primary app, either to the local monitor server or to the primary
 * app's bound service node.
 */
public class MonitorClient {
    private static final String TAG = "MonitorClient";
    /**
     * Action of the broadcast the one-hour alarm fires; heartBeatReceiver matches on it to post
     * the next beat.
     */
    private static final String ACTION_LOCAL_HEARTBEAT_ALARM =
            "com.qihoo360.pushsdk.MonitorClient.ACTION_LOCAL_HEARTBEAT_ALARM";
    /**
     * Bind action served by the primary app's service; PushManager.onBind returns the
     * MonitorServer binder only for this same string.
     */
    private static final String ACTION_MANAGER_BIND_SERVICE =
            "com.qihoo360.kidwatch.persistentconn.ACTION_BIND_SERVICE";
    /**
     * The only message code HeartBeatHandler handles; removeMessages with it merges queued beats
     * into one.
     */
    private static final int MSG_APP_HEART_BEAT = 500520;

    private final Context context;
    private final String clientId;
    private final String packageName;

    private final MonitorServer server;
    /**
     * Weak, so the client does not keep the service alive; received messages and acks are dropped
     * once it is collected.
     */
    private final WeakReference<PushService> managerRef;

    private final ServerNodeConnection connection = new ServerNodeConnection();
    /**
     * The handler holds the client weakly, so queued beats do nothing after the client is
     * collected.
     */
    private final HeartBeatHandler heartBeatHandler = new HeartBeatHandler(new WeakReference<>(this));
    private final ClientCallback callback = new ClientCallback();

    /**
     * Sent with every registration; PushService passes its push device id here.
     */
    private String token;
    private PendingIntent alarmIntent;

    private String primaryApp;
    /**
     * Remote interface of the primary app's service. It is set on connect and cleared on
     * disconnect or unbind, and a null value makes the next beat bind again instead of sending.
     */
    private ServerNode serverNode;
    private PrimaryAppListener listener;
    /**
     * True after stopMonitoring; only a new beat loop sets it false again. It is checked before
     * each beat and in onRegistrationChanged.
     */
    private boolean stopped;
    private boolean receiverRegistered; //心跳闹钟receiver是否已注册
    private boolean serviceBound;

    public MonitorClient(PushService mPushService, Context context, MonitorServer server, String clientId, String token) {
        this.managerRef = new WeakReference<PushService>(mPushService);
        this.context = context;
        this.server = server;
        this.clientId = clientId;
        this.token = token;
        this.packageName = context.getPackageName();

        // With FLAG_CANCEL_CURRENT, request code 501 replaces any earlier matching PendingIntent,
        // and this one instance is used both to set and to cancel the alarm.
        alarmIntent = PendingIntent.getBroadcast(context, 501, new Intent(ACTION_LOCAL_HEARTBEAT_ALARM), PendingIntent.FLAG_CANCEL_CURRENT); //广播ACTION_LOCAL_HEARTBEAT_ALARM
    }

    /**
     * Registers the listener notified when the primary app's service disconnects.
     * Only one listener is kept.
     *
     * @param listener listener instance.
     */
    public void setListener(PrimaryAppListener listener) {
        this.listener = listener;
    }

    /**
     * Used in service election, manager will call this method to notify monitor client to enable.
     */
    public void setPrimaryApp(String app) {
        // An empty name is ignored, so the current primary stays monitored; a new name releases
        // the old binding, receiver and alarm before the loop starts again.
        if (!TextUtils.isEmpty(app)) {
            stopMonitoring();
            primaryApp = app;
            startMonitoring();
        }
    }

    private void startMonitoring() { //ready to 主动发心跳包
        // When this app is the primary there is nothing to bind, so the first beat is posted at
        // once. Otherwise the bind starts and the first beat waits 3000 ms, giving
        // onServiceConnected time to set serverNode.
        if (packageName.equals(primaryApp)) {
            triggerHeartbeat(); //启动心跳计时
        } else {
            bindPrimaryService();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_LOCAL_HEARTBEAT_ALARM);
        // Guarded by receiverRegistered so repeated starts register the receiver once, matching
        // the single unregister in stopMonitoring.
        if (!receiverRegistered) {
            context.registerReceiver(heartBeatReceiver, intentFilter); //再监听该广播ACTION_LOCAL_HEARTBEAT_ALARM
            receiverRegistered = true;
        }
    }

    private void triggerHeartbeat() { //启动计时
        // Posted to the handler rather than called directly, so the beat and the alarm setup run
        // on the handler's thread.
        heartBeatHandler.sendEmptyMessage(MSG_APP_HEART_BEAT);
        stopped = false;
    }

    //绑定服务端
    private void bindPrimaryService() {
        Intent intent = new Intent(ACTION_MANAGER_BIND_SERVICE);
        // The explicit package means only the primary app's service can resolve the action.
        intent.setPackage(primaryApp);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Marked bound right after the request, so stopMonitoring unbinds even if the connection
        // has not come up yet.
        serviceBound = true;
        heartBeatHandler.sendEmptyMessageDelayed(MSG_APP_HEART_BEAT, 3000);
        stopped = false;
    }

    public void stopMonitoring() { //停监听
        // Set first, so any beat that still reaches sendHeartBeat returns early.
        stopped = true;
        heartBeatHandler.removeMessages(MSG_APP_HEART_BEAT);
        if (receiverRegistered) {
            context.unregisterReceiver(heartBeatReceiver);
            receiverRegistered = false;
        }

        cancelAlarm();
        if (serviceBound) {
            context.unbindService(connection);
            serviceBound = false;
            // Cleared here too, because unbindService does not deliver onServiceDisconnected.
            serverNode = null;
        }
    }

    private void sendHeartBeat() {
        if (stopped) {
            logError("sendHeartBeatMessage stopped");
            return;
        }

        if (TextUtils.isEmpty(primaryApp)) {
            logError("sendHeartBeatMessage mPrimaryApp empty");
            return;
        }

        logInfo("sendHeartBeatMessage app=" + packageName + ", primaryApp=" + primaryApp);
        // A primary in the same package registers through the local server. A remote primary gets
        // bindNode over Binder, and when there is no connection a fresh bind starts, whose own
        // beat follows 3000 ms later.
        if (packageName.equals(primaryApp)) { // Primary is self-owned
            server.registerApp(callback, packageName, clientId, token);
        } else {
            if (null != serverNode) { //主动发心跳包
                try {
                    serverNode.bindNode(callback, packageName, clientId, token);
                } catch (RemoteException e) {
                    logException("send heart beat exception", e);
                }
            } else { //再次绑定
                bindPrimaryService();
            }
        }
    }

    private final BroadcastReceiver heartBeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "onReceive, intent=" + intent);

            // Only the heart beat action posts a beat, and it is posted rather than run inline, so
            // it runs on the handler thread.
            if (MonitorClient.ACTION_LOCAL_HEARTBEAT_ALARM.equals(intent.getAction())) {
                heartBeatHandler.sendEmptyMessage(MSG_APP_HEART_BEAT);
            }
        }
    };

    private void scheduleAlarm() { //基于3600000毫秒
        // Any pending alarm is cancelled first, so this PendingIntent has at most one alarm set.
        cancelAlarm();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 19 the system may defer set, so setExact is used there. ELAPSED_REALTIME does
        // not wake the device. 1000 * 60 * 60 = 3600000 ms, one hour from now.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                    + 1000 * 60 * 60, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * 60
                    * 60, alarmIntent);
        }
    }

    private void cancelAlarm() {
        AlarmManager alamMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alamMgr.cancel(alarmIntent);
    }

    private void logInfo(String str) {
        // Each log line is prefixed with the package, client id and token, so lines from several
        // apps in the same election can be told apart.
        Logger.debug(TAG, "[" + packageName + ", " + clientId + ", " + token + "] " + str);
    }

    private void logError(String str) {
        Logger.error(TAG, "[" + packageName + ", " + clientId + ", " + token + "] " + str);
    }

    private void logException(String str, Exception e) {
        Logger.errorWithException(TAG, "[" + packageName + ", " + clientId + ", " + token + "] " + str, e);
    }

    /**
     * Called from onServiceDisconnected with the name of the primary that was lost, so PushManager
     * can start the election again.
     */
    public interface PrimaryAppListener {
        void onPrimaryAppChanged(String app);
    }

    private static class HeartBeatHandler extends Handler {
        private final WeakReference<MonitorClient> mMonitorClient;

        public HeartBeatHandler(WeakReference<MonitorClient> monitorClient) {
            this.mMonitorClient = monitorClient;
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorClient monitorClient = mMonitorClient.get();
            if (null != monitorClient) {
                switch (msg.what) {
                    case MSG_APP_HEART_BEAT: {
                        monitorClient.logInfo("receive MSG_APP_HEART_BEAT");
                        // Drops other queued beats, so an alarm broadcast and a delayed bind beat
                        // that arrive close together make one beat; the alarm is then moved an
                        // hour ahead.
                        removeMessages(MSG_APP_HEART_BEAT);
                        monitorClient.sendHeartBeat(); //主动发心跳包
                        monitorClient.scheduleAlarm(); //重新调度闹钟
                        break;
                    }
                }
            }
        }
    }

    private class ServerNodeConnection implements ServiceConnection { //服务连接
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) { //服务连接成功
            logInfo("ServerNodeConnection onServiceConnected, name=" + name);
            // asInterface returns the local object when the service is in this process and a proxy
            // otherwise.
            serverNode = ServerNode.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { //服务断开
            logInfo("ServerNodeConnection onServiceDisconnected, name=" + name);
            // The next beat finds null and binds again; the listener lets the election pick a new
            // primary.
            serverNode = null;
            if (null != listener) {
                listener.onPrimaryAppChanged(primaryApp);
            }
        }
    }

    private class ClientCallback extends ServerNodeCallback.Stub {
        @Override
        public void onMessage(PushMessage message) throws RemoteException {
            logInfo("onMessage");
            // Acks go back to the server that delivered the message, local or remote, before
            // PushService sees it; a remote ack is skipped if the connection is gone.
            if (packageName.equals(primaryApp)) { // Primary is self-owned
                server.ackMessage(message);
            } else {
                if (null != serverNode) {
                    try {
                        serverNode.ackMessage(message);
                    } catch (RemoteException e) {
                        logException("onMessageAck exception", e);
                    }
                }
            }

            PushService mPushService = managerRef.get();
            if (null != mPushService) {
                mPushService.onMessage2(message);
            }
        }

        @Override
        public void onDataMessageAck(String appId) throws RemoteException {
            logInfo("onReceiveAck, ack=" + appId);

            PushService mPushService = managerRef.get();
            if (null != mPushService) {
                mPushService.onReceiveAck(appId);
            }
        }

        @Override
        public void onRegistrationChanged(boolean regid) throws RemoteException { //注册状态发生了变化
            logInfo("onRegistrationStateChanged, isRegistered=" + regid + ", stopped=" + stopped);
            // Losing registration while still monitoring starts the loop again so the app
            // registers once more; after stopMonitoring this callback is ignored.
            if (!regid && !stopped) {
                startMonitoring();
            }
        }
    }
}
