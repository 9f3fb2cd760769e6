/*
 * Sends a single ping message on the connection when run, holding the session and connection
 * weakly so a queued ping neither keeps them alive nor sends anything after the connection is
 * collected.
 */
package com.net.push.task;

import com.melvirex.election.connect.message.OutMessage;
import com.c.election.connect.ConnectSession;
import com.c.election.connect.Connection;
import com.net.common.Logger;
import com.net.common.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PingWork extends Task {
    private WeakReference<ConnectSession> serviceRef;
    private WeakReference<Connection> connectionRef;

    public PingWork(ConnectSession service, Connection connection) {
        this.serviceRef = new WeakReference<ConnectSession>(service);
        this.connectionRef = new WeakReference<Connection>(connection);
    }

    @Override
    public void run() {
        Connection connection = connectionRef.get();
        if (connection != null) {
            try {
                OutMessage message = new OutMessage();
                message.buildPing();
                // Only an IOException triggers a disconnect, with code 505; a false return is just
                // logged and no retry is scheduled.
                boolean success = connection.sendMessage(message);
                Logger.debug("PingWork", "PingWork result=" + success);
            } catch (IOException e) {
                Logger.errorWithException("PingWork", "PingWork exception, serverInfo=" + connection.getServerInfo(), e);
                ConnectSession service = serviceRef.get();
                if (service != null) {
                    service.setDisconnected(505);
                }
            }
        }
    }
}
