/*
 * Connects MonitorServer, MonitorClient and ServerNodeElection and acts on the election's choice
 * of primary app. Construction starts the local server, makes this app its own primary and then
 * starts the election. When the election names this app or no app, the server is started if it is
 * not running and the client points at this app; when it names another app, the client binds that
 * app instead. A lost binding to a remote primary starts the election again through the client's
 * listener.
 */
package com.c.election;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.text.TextUtils;

import com.net.common.Logger;

/**
 * Push manager is used for controlling server node and client node.
 */
public class PushManager {
    private static final String TAG = "QPushManager";

    private final Context context;
    private final String packageName;
    private final MonitorServer monitorServer;
    private final MonitorClient monitorClient;
    private final PrimaryAppChangeListener primaryAppListener = new PrimaryAppChangeListener();
    private final ClientListener clientListener = new ClientListener();

    /**
     * Not final because it is set to null once the election ends or on stop; both listeners check
     * for null before use.
     */
    private ServerNodeElection election;

    public PushManager(Context context, MonitorServer monitorServer, MonitorClient monitorClient,
                       ServerNodeElection election) { //PushManager创建之际，其实就启动了服务端
        this.context = context;
        this.packageName = context.getPackageName();
        this.monitorServer = monitorServer;
        this.monitorClient = monitorClient;
        this.election = election;

        this.monitorClient.setListener(clientListener); //监听服务端主app变化
        this.election.setListener(primaryAppListener);

        // Order matters: the server and the client pointed at this app are running before the
        // election starts, so this app has a working server and client before the first result.
        startServer(); //启动服务端
        startClient(packageName);
        this.election.start(); //选举决定本app是server还是client
    }

    public void stop() {
        Logger.debug(TAG, "stop");
        monitorClient.stopMonitoring();
        if (null != election) {
            election.stop();
            election = null;
        }
        monitorServer.stop();
    }

    public Binder onBind(Intent intent) {
        Logger.debug(TAG, "onBind, intent=" + intent);
        // Only the bind action MonitorClient uses gets the server binder; any other action gets
        // null.
        return intent.getAction().equals("com.qihoo360.kidwatch.persistentconn.ACTION_BIND_SERVICE")
                ? monitorServer.onBind(intent) : null;
    }

    private void startClient(String app) {
        Logger.debug(TAG, "startClient primary:" + app);
        monitorClient.setPrimaryApp(app); //主app变化，再通知下monitorClient
    }

    private void startServer() { //连接管理器
        Logger.debug(TAG, "startServer");
        monitorServer.start(); //启动服务端
    }

    private class PrimaryAppChangeListener implements ServerNodeElection.PrimaryAppListener {
        @Override
        public void onPrimaryAppChanged(String app) {
            Logger.debug(TAG, "onPrimaryAppChange appName : " + app);
            // An empty result makes this app the primary for good: the election is stopped and
            // dropped, so later disconnects cannot start it again.
            if (TextUtils.isEmpty(app)) {
                startServer();//启动服务
                startClient(packageName); //自己作为客户端
                if (null != election) {
                    election.stop();
                    election = null;
                }
            } else if (app.equals(packageName)) {
                // start does nothing if the server is already running, so repeated wins do not
                // create another manager.
                startServer(); //启动服务
                startClient(packageName); //自己作为客户端成为主app
            } else {
                startClient(app); //成为客户端
            }
        }
    }

    private class ClientListener implements MonitorClient.PrimaryAppListener {
        @Override
        public void onPrimaryAppChanged(String app) {
            if (null != election) {
                election.start();
            }
        }
    }
}
