/*
 * Sends one bind message built from the register id, app id and heartbeat value when run on a
 * TaskQueue. The session and connection are held weakly, so the task keeps neither alive and sends
 * nothing if the connection has been collected.
 */
package com.net.push.task;

import com.melvirex.election.connect.message.OutMessage;
import com.c.election.connect.ConnectSession;
import com.c.election.connect.Connection;
import com.net.common.Logger;
import com.net.common.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class BindWork extends Task {
    private final WeakReference<ConnectSession> serviceRef;
    private final WeakReference<Connection> connectionRef;
    private final String registerId;
    private final String appId;
    /**
     * Forwarded as is to buildBind and echoed in the log line.
     */
    private long heartbeatServer;

    public BindWork(ConnectSession service, Connection connection, String appId, String registerId, long heartbeatServer) {
        this.serviceRef = new WeakReference<ConnectSession>(service);
        this.connectionRef = new WeakReference<Connection>(connection);
        this.appId = appId;
        this.registerId = registerId;
        this.heartbeatServer = heartbeatServer;
    }

    @Override
    public void run() {
        Connection connection = connectionRef.get();
        if (connection != null) {
            try {
                OutMessage message = new OutMessage();
                message.buildBind(registerId, appId, heartbeatServer);
                // A failure reported as false is only logged; an IOException instead marks the
                // session disconnected with code 503.
                boolean success = connection.sendMessage(message);
                Logger.debug("BindWork", "BindWork result=" + success + ", registerId=" + registerId + ", appId=" + appId + ", heartbeatServer=" + heartbeatServer);
            } catch (IOException e) {
                Logger.errorWithException("BindWork", "BindWork exception, serverInfo=" + connection.getServerInfo(), e);
                ConnectSession service = serviceRef.get();
                if (service != null) {
                    service.setDisconnected(503);
                }
            }
        }
    }
}
