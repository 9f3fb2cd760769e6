/*
 * Long-running receive loop: reads server replies from the connection and hands each to the
 * session's onMessage until the session reports stopped or not connected. Read failures call
 * setDisconnected with a code chosen by the kind of failure. Because run only returns when the
 * loop ends, the task holds its TaskQueue worker thread for as long as it keeps receiving.
 */
package com.net.push.task;

import com.melvirex.election.connect.message.ServerReply;
import com.c.election.connect.ConnectSession;
import com.c.election.connect.Connection;
import com.net.common.Logger;
import com.net.common.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;

public class ReceiveWork extends Task {

    private WeakReference<ConnectSession> serviceRef;
    private WeakReference<Connection> connectionRef;

    public ReceiveWork(ConnectSession service, Connection connection) {
        this.serviceRef = new WeakReference<ConnectSession>(service);
        this.connectionRef = new WeakReference<Connection>(connection);
    }

    @Override
    public void run() {
        Logger.debug("ReceiveWork", "receive worker is started");
        ConnectSession service = serviceRef.get();
        if (service != null) {
            // Counts consecutive null replies; a non-null reply resets it to zero.
            int failedCount = 0;

            while (!service.isStopped() && service.isConnected()) {

                Connection connection = connectionRef.get();
                if (connection != null) {
                    try {
                        ServerReply reply = connection.receiveMessage();
                        if (reply == null) {
                            failedCount++;
                            Logger.error("ReceiveWork", "receive message error, count=" + failedCount);

                            // The sixth consecutive null marks the session disconnected with code
                            // 501; the first five each pause one second before reading again, so
                            // giving up takes about five seconds of retries.
                            if (failedCount > 5) {
                                Logger.error("ReceiveWork", "reach max receive message error count");
                                service.setDisconnected(501);
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    Logger.errorWithException("ReceiveWork", "sleep exception", e);
                                }
                            }
                        } else {
                            failedCount = 0;
                            try {
                                // A failing callback is logged and swallowed so that one bad
                                // message does not stop receiving.
                                service.onMessage(reply);
                            } catch (Exception e) {
                                Logger.errorWithException("ReceiveWork", "executing callback exception", e);
                            }
                        }
                    } catch (SocketException e) {
                        // The failure is classified by text in the exception message: ETIMEDOUT
                        // gives 510, EOF gives 509, and any other socket error gives 508, the same
                        // code used for other I/O errors below.
                        String message = e.getMessage();
                        if (message.contains("ETIMEDOUT")) {
                            Logger.errorWithException("ReceiveWork", "socket timeout exception, serverInfo=" + connection.getServerInfo(), e);
                            service.setDisconnected(510);
                        } else if (message.contains("EOF")) {
                            Logger.errorWithException("ReceiveWork", "socket EOF exception, serverInfo=" + connection.getServerInfo(), e);
                            service.setDisconnected(509);
                        } else {
                            Logger.errorWithException("ReceiveWork", "socket exception, serverInfo=" + connection.getServerInfo(), e);
                            service.setDisconnected(508);
                        }
                    } catch (IOException e) {
                        Logger.errorWithException("ReceiveWork", "exception, serverInfo=" + connection.getServerInfo(), e);
                        service.setDisconnected(508);
                    }
                }
            }
            Logger.debug("ReceiveWork", "receive worker is stopped");
        }
    }
}
