/*
 * Sends one ack message over a connection when run on a TaskQueue. Holding the session and
 * connection only weakly means a queued task never keeps them alive; if the connection is gone by
 * run time, nothing is sent.
 */
package com.net.push.task;

import com.melvirex.election.connect.message.OutMessage;
import com.c.election.connect.ConnectSession;
import com.c.election.connect.Connection;
import com.net.common.Logger;
import com.net.common.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AckWork extends Task {
    private WeakReference<ConnectSession> serviceRef;
    private WeakReference<Connection> connectionRef;
    private String ack;

    public AckWork(ConnectSession service, Connection connection, String ack) {
        this.serviceRef = new WeakReference<ConnectSession>(service);
        this.connectionRef = new WeakReference<Connection>(connection);
        this.ack = ack;
    }

    @Override
    public void run() {
        Connection connection = connectionRef.get();
        if (connection != null) {
            try {
                OutMessage message = new OutMessage();
                message.buildAck(ack);
                // A false result is only logged; only an IOException marks the session
                // disconnected, with code 502.
                boolean success = connection.sendMessage(message);
                Logger.debug("AckWork", "AckWork result=" + success + ", ack=" + ack);
            } catch (IOException e) {
                Logger.errorWithException("AckWork", "AckWork exception, serverInfo=" + connection.getServerInfo(), e);
                ConnectSession service = serviceRef.get();
                if (service != null) {
                    service.setDisconnected(502);
                }
            }
        }
    }
}
