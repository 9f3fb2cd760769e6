/*
 * Sends one push message through a connection, retries failed sends by reposting itself to the
 * TaskQueue after a delay, and reports the outcome through state and done. Another thread can wait
 * on the SendWork instance, since run ends with notifyAll under its monitor, or stop further
 * attempts with cancel.
 */
package com.net.push.task;

import com.melvirex.election.connect.message.OutMessage;
import com.melvirex.election.connect.message.PushMessage;
import com.c.election.connect.ConnectSession;
import com.c.election.connect.Connection;
import com.net.common.Logger;
import com.net.common.Task;
import com.net.common.TaskQueue;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Sends one push message with retries. pushMessage carries the payload, the
 * attempt counter (flags), the attempt limit (sequence) and the retry delay (timestamp).
 */
public class SendWork extends Task {

    private final WeakReference<TaskQueue> queueRef;
    private final WeakReference<ConnectSession> serviceRef;
    private final WeakReference<Connection> connectionRef;
    private boolean done;
    /**
     * Set by run and cancel: 0 after a successful send, 2 after a failed send or missing
     * connection, 6 when cancelled, and -1 both initially and after an IOException.
     */
    private int state = -1;
    private boolean cancelled;
    private final PushMessage pushMessage;
    private final int ack;

    public SendWork(TaskQueue queue, ConnectSession service, Connection connection, int ack, PushMessage pushMessage) {
        this.queueRef = new WeakReference<TaskQueue>(queue);
        this.serviceRef = new WeakReference<ConnectSession>(service);
        this.connectionRef = new WeakReference<Connection>(connection);
        this.ack = ack;
        this.pushMessage = pushMessage;
    }

    public int getState() {
        return state;
    }

    public boolean isDone() {
        return done;
    }

    public void cancel() {
        state = 6;
        cancelled = true;
    }

    @Override
    public void run() {

        // flags resumes where the previous pass stopped, so with flags 0 and sequence 1 at most
        // two attempts run; a third pass finds the condition false and only marks done.
        while (pushMessage.flags <= pushMessage.sequence) {
            if (cancelled) {
                state = 6;
                return;
            }

            Connection connection = connectionRef.get();
            // With no connection the attempt is counted and the loop tries again at once, without
            // the retry delay.
            if (connection == null) {
                Logger.error("SendWork", "no connection");
                state = 2;
            } else {
                try {
                    OutMessage message = new OutMessage();
                    message.buildSend(ack, pushMessage.appId, pushMessage.messageLength, pushMessage.message);
                    boolean success = connection.sendMessage(message);
                    if (success) {
                        Logger.debug("SendWork", "SendWork success, ack=" + ack + ", message length=" + pushMessage.messageLength);
                        state = 0;
                        break;
                    } else if (cancelled) {
                        state = 6;
                        break;
                    } else {
                        Logger.debug("SendWork", "SendWork failed, maxRetry=" + pushMessage.sequence + ", retryCount=" + pushMessage.flags + ", ack=" + ack + ", message length=" + pushMessage.messageLength);
                        state = 2;

                        TaskQueue queue = queueRef.get();
                        // If the queue has been collected there is no repost, so control falls to
                        // the increment below and the next attempt runs immediately.
                        if (queue != null) {
                            // A failed send reposts this same task, using pushMessage.timestamp
                            // as the delay, and ends this pass.
                            queue.postDelayed(this, pushMessage.timestamp);
                            pushMessage.flags++;
                            // done stays false here; it becomes true only in the pass that leaves
                            // the loop.
                            return;
                        }
                    }

                } catch (IOException e) {
                    Logger.errorWithException("SendWork", "SendWork exception, serverInfo=" + connection.getServerInfo(), e);
                    state = -1;
                    ConnectSession service = serviceRef.get();
                    if (service != null) {
                        service.setDisconnected(506);
                    }
                    // An I/O error ends the task without retry after marking the session
                    // disconnected with code 506.
                    break;
                }
            }
            pushMessage.flags++;
        }

        synchronized (this) {
            done = true;
            notifyAll();
        }

    }
}
