/*
 * Sends one init message carrying a network type and a timestamp when run on a TaskQueue; the
 * session and connection are weak references, so the task sends nothing once the connection is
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

public class InitWork extends Task {
    private WeakReference<ConnectSession> serviceRef;
    private WeakReference<Connection> connectionRef;
    private final int networkType;
    private final long timestamp;

    /**
     * Both values are captured at construction and forwarded unchanged to buildInit, so a task
     * that waits in the queue still sends the values from when it was created.
     */
    public InitWork(ConnectSession service, Connection connection, int networkType, long timestamp) {
        this.serviceRef = new WeakReference<ConnectSession>(service);
        this.connectionRef = new WeakReference<Connection>(connection);
        this.networkType = networkType;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        Connection connection = connectionRef.get();
        if (connection != null) {
            try {
                OutMessage message = new OutMessage();
                message.buildInit(networkType, timestamp);
                // A false result is only logged; an IOException marks the session disconnected
                // with code 504.
                boolean success = connection.sendMessage(message);
                Logger.debug("InitWork", "InitWork result=" + success + ", networkType=" + networkType + ", timestamp=" + timestamp);
            } catch (IOException e) {
                Logger.errorWithException("InitWork", "InitWork exception, serverInfo=" + connection.getServerInfo(), e);
                ConnectSession service = serviceRef.get();
                if (service != null) {
                    service.setDisconnected(504);
                }
            }
        }
    }
}
