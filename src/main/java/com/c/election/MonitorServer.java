/*
 * Wraps a ConnectManager, which runs the network connection, and a MessageHandler, which tracks
 * registered apps and pending acks, and exposes both to other apps through a ServerNode binder.
 * start and stop are synchronized and create or drop the manager, so at most one ConnectManager
 * exists at a time; the connection settings fields are handed to it when it is created.
 * ServerBinder checks that the owning PushService is still referenced and alive before passing
 * each remote call to the same methods local callers use, and connection status changes are passed
 * on to the service.
 */
package com.c.election;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.RemoteException;

import com.net.common.Logger;
import com.c.election.connect.ConnectManager;
import com.c.election.connect.ConnectSession;
import com.melvirex.election.connect.message.PushMessage;

import java.lang.ref.WeakReference;

public class MonitorServer {
    private static final String TAG = "MonitorServer";

    private final MessageHandler connectionImpl; //MonitorServer是对MessageHandler的封装
    /**
     * Weak, so the binder does not keep the service alive; remote calls are refused once it is
     * gone.
     */
    private final WeakReference<PushService> clientRef; //持有客户端的弱引用
    private final ServerBinder binder = new ServerBinder();
    /**
     * Null while stopped; only the synchronized start and stop change it.
     */
    private  ConnectManager server;

    private final Context context;
    /**
     * These settings are read only in start, so a change takes effect at the next start that
     * follows a stop.
     */
    private long connectTimeout;
    private long pingInterval;
    private String serverAddress;
    private int serverPort;
    private long retryDelay;
    private long maxRetryDelay;

    public MonitorServer(PushService mPushService, Context context) {
        this.context = context;
        connectionImpl = new MessageHandler(mPushService);
        clientRef = new WeakReference<PushService>(mPushService);
    }

    /**
     * Start connection server
     */
    public synchronized void start() {
        // A second start while running does nothing; after stop, start builds a fresh manager.
        if (null == server) {
            server = new ConnectManager(context, this, connectionImpl);
            server.updateHeartbeat(connectTimeout, pingInterval);
            server.setTestServer(serverAddress, serverPort, retryDelay, maxRetryDelay);
            server.start();
        }
    }

    /**
     * Stop connection server: the connection, its watchdog thread, receivers and alarms end.
     */
    public synchronized void stop() {
        if (null != server) {
            server.stop();
            server = null;
        }
    }

    /**
     * Removes the pending ack of the given message.
     */
    public void ackMessage(PushMessage msg) { //有消息发过来了
        connectionImpl.ackMessage(msg);
    }

    /**
     * The result comes straight from MessageHandler; the binder path returns -1 instead when the
     * service is gone.
     */
    public int sendMessage(PushMessage msg, boolean containTopic, int priority, long expiry, AckCallback callback) {
        return connectionImpl.sendMessage(msg, containTopic, priority, expiry, callback);
    }

    public void registerApp(ServerNodeCallback callback, String packageName, String clientId, String token) {
        // Registration and heart beat are the same call: each beat from MonitorClient records the
        // callback for the package again.
        connectionImpl.recordHeartbeat(callback, packageName, clientId, token);
    }

    public boolean isRegistered(String packageName) { return connectionImpl.isRegistered(packageName); }

    public Binder onBind(Intent intent) {
        return binder;
    }

    public void onConnectionStatusChanged(ConnectSession.ConnectStatus status, int reason) {
        Logger.debug(TAG, "onConnectionStatusChanged, status=" + status + ", reason=" + reason);

        PushService mPushService = clientRef.get();
        if (null != mPushService) {
            mPushService.onConnectionStatusChanged(status, reason);
        }
    }

    private class ServerBinder extends ServerNode.Stub {
        @Override
        public void ackMessage(PushMessage msg) throws RemoteException {
            PushService mPushService = clientRef.get();
            // If the service is gone or not alive, the ack does nothing and the remote caller is
            // not told.
            if (null != mPushService && mPushService.isAlive()) {
                MonitorServer.this.ackMessage(msg);
            }
        }

        @Override
        public void bindNode(ServerNodeCallback callback, String packageName, String clientId, String token)
                throws RemoteException { //绑定节点
            PushService mPushService = clientRef.get();
            if (null != mPushService && mPushService.isAlive()) {
                registerApp(callback, packageName, clientId, token);
            }
        }

        @Override
        public boolean isBound(String packageName) throws RemoteException { //是否绑定节点
            PushService mPushService = clientRef.get();
            // Reports bound only when the service is alive and the package has a recorded heart
            // beat.
            return null != mPushService
                    && mPushService.isAlive()
                    && isRegistered(packageName);
        }

        @Override
        public int sendMessage(PushMessage msg, boolean containTopic, int priority, long expiry,
                               ServerNodeAckCallback callback) throws RemoteException {
            PushService mPushService = clientRef.get();
            // Returns -1 when the service is gone. Otherwise the remote ack callback is wrapped so
            // MessageHandler receives the AckCallback type it takes.
            return null != mPushService && mPushService.isAlive() ?
                    MonitorServer.this.sendMessage(msg, containTopic, priority, expiry,
                            new CallbackWrapper(callback)) : -1;
        }

        /**
         * Adapts ServerNodeAckCallback to AckCallback by passing both ack calls on unchanged;
         * RemoteException passes to the caller.
         */
        private class CallbackWrapper extends AckCallback.Stub {
            private final ServerNodeAckCallback callback;

            private CallbackWrapper(ServerNodeAckCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onAckMessage(String appId) throws RemoteException {
                callback.onAckMessage(appId);
            }

            @Override
            public void onAck() throws RemoteException {
                callback.onAck();
            }
        }
    }
}
