/*
 * Sends one unbind message built from the register id and app id when run on a TaskQueue; the
 * session and connection are held weakly, so the task keeps neither alive and sends nothing if the
 * connection is gone.
 */
package com.net.push.task;

import com.melvirex.election.connect.message.OutMessage;
import com.c.election.connect.ConnectSession;
import com.c.election.connect.Connection;
import com.net.common.Logger;
import com.net.common.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class UnbindWork extends Task {
    private WeakReference<ConnectSession> serviceRef;
    private WeakReference<Connection> connectionRef;
    private final String registerId;
    private final String appId;

    /**
     * The constructor takes appId before registerId, while buildUnbind receives them the other way
     * round, so callers must follow the constructor order.
     */
    public UnbindWork(ConnectSession service, Connection connection, String appId, String registerId) {
        this.serviceRef = new WeakReference<ConnectSession>(service);
        this.connectionRef = new WeakReference<Connection>(connection);
        this.appId = appId;
        this.registerId = registerId;
    }

    @Override
    public void run() {
        Connection connection = connectionRef.get();
        if (connection != null) {
            try {
                OutMessage message = new OutMessage();
                message.buildUnbind(registerId, appId);
                // A false result is only logged; an IOException marks the session disconnected
                // with code 507.
                boolean success = connection.sendMessage(message);
                Logger.debug("UnbindWork", "UnbindWork result=" + success + ", registerId=" + registerId + ", appId=" + appId);
            } catch (IOException e) {
                Logger.errorWithException("UnbindWork", "UnbindWork exception, serverInfo=" + connection.getServerInfo(), e);
                ConnectSession service = serviceRef.get();
                if (service != null) {
                    service.setDisconnected(507);
                }
            }
        }
    }
}
