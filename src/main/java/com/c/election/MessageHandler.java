/*
 * Keeps a registry of client apps keyed by app id, relays pushed messages to their Binder
 * callbacks and routes outgoing messages to the current connection session. Apps are added through
 * recordHeartbeat. checkNodesHealth drops apps whose heartbeat is stale, asks the session to bind
 * apps not yet enabled and redelivers messages still awaiting acknowledgement. registerNode and
 * unregisterNode flip an app's enabled flag and report the change to the PushService and to the
 * app. Incoming messages pass a duplicate filter, are delivered at once and stay queued until
 * ackMessage removes them or they are twelve hours old. The service and session are held weakly,
 * so methods that need one skip their work once it is collected or, for the session, never set.
 */
package com.c.election;

import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.net.common.ConnectionInfo;
import com.net.common.Logger;
import com.c.election.connect.ConnectSession;
import com.melvirex.election.connect.message.PushMessage;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/*
消息处理器
 */
public class MessageHandler {
    /**
     * Shared by all instances. Each sendMessage call that finds a session reference takes the next
     * value, starting at 1, even if the referenced session has already been collected.
     */
    private static final AtomicInteger ackSequence = new AtomicInteger(0);

    /**
     * A forwarded message together with the elapsedRealtime at which it was queued, used to expire
     * it after twelve hours.
     */
    private class PendingMessage {
        private PushMessage message;
        private long timestamp;
    }

    /**
     * Apps keyed by app id. Each entry holds the app's callback, package name, app id,
     * registration id, last heartbeat time and enabled flag. Methods that iterate or add entries
     * lock on this map.
     */
    private final HashMap<String, ConnectionInfo> nodes = new HashMap<String, ConnectionInfo>();
    /**
     * Messages forwarded to apps and not yet acknowledged, guarded by their own lock.
     */
    private final LinkedList<PendingMessage> pendingMessages = new LinkedList<PendingMessage>();
    /**
     * The last 30 message ids accepted by forwardMessage, oldest first, used only to drop repeats.
     */
    private final LinkedList<Integer> recentMessageIds = new LinkedList<Integer>();

    /**
     * Held weakly so this handler does not keep the service alive.
     */
    private final WeakReference<PushService> service;
    /**
     * Null until updateConnectionSession is first called, and replaced on each later call.
     */
    private WeakReference<ConnectSession> connectionSession;

    public MessageHandler(PushService push) {
        service = new WeakReference<PushService>(push);
    }

    public void updateConnectionSession(ConnectSession session) {
        Logger.debug("MessageHandler", "updateConnectionSession");
        connectionSession = new WeakReference<ConnectSession>(session);
    }

    /**
     * Order matters here. Expired apps are removed first so bindAllNodes does not rebind them, and
     * then pending messages are redelivered to the apps that remain.
     */
    public void checkNodesHealth() {
        Logger.debug("MessageHandler", "start to check nodes health");
        removeExpiredNodes();
        bindAllNodes();

        cleanupPendingMessages();
    }

    public void removeExpiredNodes() {
        if (null != connectionSession) {
            ConnectSession session = connectionSession.get();
            if (null != session) {
                synchronized (nodes) {
                    long now = SystemClock.elapsedRealtime();
                    Iterator<Map.Entry<String, ConnectionInfo>> iterator = nodes.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, ConnectionInfo> entry = iterator.next();
                        if (null != entry) {
                            ConnectionInfo info = entry.getValue();
                            if (null != info) {
                                // Allowed silence is one hour plus the session's client heartbeat
                                // plus 30 seconds, added as milliseconds to match elapsedRealtime.
                                // With a client heartbeat of 240000, the limit is 3600000 + 240000
                                // + 30000 = 3870000 ms.
                                long timeout = 3600000L;
                                timeout += session.getClientHeartbeat();
                                timeout += 30000L;

                                // Math.abs treats a last heartbeat time ahead of now the same as
                                // one behind it.
                                if (Math.abs(now - info.lastHeartbeatTime) > timeout) {
                                    // timeout
                                    Logger.error("MessageHandler", "app heartbeat timeout, unbind app=" +
                                            info.name + ", now=" + now + ", last heartbeat=" + info.lastHeartbeatTime +
                                            ", timeout=" + timeout + ", appId=" + info.value + ", registerId=" + info.token);
                                    // The session is told first, and the flag is then cleared so
                                    // that notifyNodeState reports the app as disabled.
                                    session.unbindApp(info.value, info.token);
                                    info.enabled = false;

                                    // Removing through the iterator avoids a
                                    // ConcurrentModificationException while walking the map. After
                                    // removal, the app returns only by sending a new heartbeat.
                                    iterator.remove();
                                    // Event 1 marks removal by heartbeat timeout; registerNode and
                                    // unregisterNode report 0.
                                    notifyNodeState(info, 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the session to bind each app whose enabled flag is false. The flag is left unchanged
     * here, and in this class only registerNode sets it to true, so bind requests repeat on every
     * health check until that happens.
     */
    public void bindAllNodes() {
        if (null != connectionSession) {
            ConnectSession session = connectionSession.get();
            if (null != session) {
                synchronized (nodes) {
                for (Map.Entry<String, ConnectionInfo> entry : nodes.entrySet()) {
                    if (null != entry) {
                        ConnectionInfo info = entry.getValue();
                        if (null != info) {
                            if (!info.enabled) {
                                Logger.debug("MessageHandler", "bind app:" + info.name + " appId:" + info.value +
                                        " registerId:" + info.token);
                                session.bindApp(info.value, info.token);
                            }
                        }
                    }
                }
                }
            }
        }
    }

    /**
     * Unlike bindAllNodes, this resends bind requests only for apps already enabled, and only
     * while the session reports it is connected.
     */
    public void rebindActiveNodes() {
        if (null != connectionSession) {
            ConnectSession session = connectionSession.get();
            if (null != session) {
                if (session.isConnected()) {
                    synchronized (nodes) {
                    for (Map.Entry<String, ConnectionInfo> entry : nodes.entrySet()) {
                        if (null != entry) {
                            ConnectionInfo info = entry.getValue();
                            if (null != info) {
                                if (info.enabled) {
                                    Logger.debug("MessageHandler", "updateServerHeartbeat, bind app:" + info.name + " appId:" + info.value +
                                            " registerId:" + info.token);
                                    session.bindApp(info.value, info.token);
                                }
                            }
                        }
                    }
                    }
                }
            }
        }

    }

    /**
     * The app's own callback is notified only while the service reference is still set, and the
     * service itself only while isAlive returns true. A RemoteException from the app is logged and
     * otherwise ignored.
     */
    private void notifyNodeState(ConnectionInfo info, final int event) {
        PushService push = service.get();
        if (null != push) {
            if (push.isAlive()) {
                push.onRegistrationStateChanged(info.value, info.enabled, event);
            }

            if (null != info.address) {
                try {
                    info.address.onRegistrationChanged(info.enabled);
                } catch (RemoteException e) {
                    Logger.errorWithException("MessageHandler", "notify node registration state changed exception", e);
                }
            }
        }
    }

    /**
     * Checks and records in one step. It returns true if messageId is among the held ids;
     * otherwise it appends the id, first evicting the oldest once 30 are held. For example, after
     * ids 1 to 30 arrive, id 31 evicts 1, so a later repeat of 1 is accepted again. Ids are
     * compared without regard to app id.
     */
    private boolean isDuplicateMessage(final int messageId) {
        for (Integer i : recentMessageIds) {
            if (messageId == i.intValue()) {
                return true;
            }
        }

        if (recentMessageIds.size() >= 30) {
            recentMessageIds.removeFirst();
        }

        recentMessageIds.addLast(messageId);
        return false;
    }

    private void cleanupPendingMessages() {
        // A copy is taken so app callbacks run without holding the pendingMessages lock; messages
        // added meanwhile wait for the next run.
        LinkedList<PendingMessage> temp = new LinkedList<PendingMessage>();
        synchronized (pendingMessages) {
            temp.addAll(pendingMessages);
        }
        // Each pending message is sent again whether or not its app is enabled, so an app can
        // receive the same message repeatedly until it acknowledges it.
        for (PendingMessage msg : temp) {
            if (null != msg) {
                if (null != msg.message) {
                    String appId = msg.message.appId;
                    ConnectionInfo info = nodes.get(appId);
                    if (null != info) {
                        if (null != info.address) {
                            try {
                                info.address.onMessage(msg.message);
                            } catch (RemoteException e) {
                                Logger.errorWithException("MessageHandler", "trigger callback exception", e);
                            }
                        }
                    }
                }
            }
        }

        // Expiry runs after redelivery, so a message is offered once more before it is dropped.
        // 43200000 ms is twelve hours since it was queued.
        long currentTime = SystemClock.elapsedRealtime();
        synchronized (pendingMessages) {
            Iterator<PendingMessage> iterator = pendingMessages.iterator();
            while (iterator.hasNext()) {
                PendingMessage msg = iterator.next();
                if (null != msg) {
                    if (Math.abs(currentTime - msg.timestamp) > 43200000L) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    // auxiliary check method
    public boolean isRegistered(String applicationName) {
        // Unknown app ids and apps that are known but not enabled both return false.
        ConnectionInfo info = nodes.get(applicationName);
        return (null != info) && info.enabled;
    }

    // Handler messages
    public void unregisterNode(String nodeAppId) {
        Logger.debug("MessageHandler", "handleUnregistered getAppId:" + nodeAppId);
        // Empty ids and ids with no entry are ignored. The event-0 notification fires only on an
        // actual change from enabled to disabled.
        if (!TextUtils.isEmpty(nodeAppId)) {
            ConnectionInfo info = nodes.get(nodeAppId);
            if (null != info) {
                if (info.enabled) {
                    info.enabled = false;
                    notifyNodeState(info, 0);
                }
            }
        }
    }

    public void registerNode(String nodeAppId) {
        Logger.debug("MessageHandler", "handleRegistered getAppId:" + nodeAppId);
        // Only apps already added by recordHeartbeat can be enabled, and a repeated call while
        // enabled sends no second notification.
        if (!TextUtils.isEmpty(nodeAppId)) {
            ConnectionInfo info = nodes.get(nodeAppId);
            if (null != info) {
                if (!info.enabled) {
                    info.enabled = true;
                    notifyNodeState(info, 0);
                }
            }
        }
    }

    /**
     * The caller's event code is passed through to each notification. Apps already disabled are
     * skipped, and no entry is removed from the map.
     */
    public void unregisterAll(final int event) {
        Logger.debug("MessageHandler", "handleUnregistered all, reason=" + event);
        synchronized (nodes) {
        for (ConnectionInfo info : nodes.values()) {
            if (null != info) {
                if (info.enabled) {
                    info.enabled = false;
                    notifyNodeState(info, event);
                }
            }
        }
        }
    }

    // drops pending messages that the app has acknowledged
    public void ackMessage(PushMessage message) {
        Logger.debug("MessageHandler", "handleMessageAck");
        // Removes every pending entry with the same app id and message id, so
        // cleanupPendingMessages stops redelivering it. A null message does nothing.
        if (null != message) {
            synchronized (pendingMessages) {
                Iterator<PendingMessage> iterator = pendingMessages.iterator();
                while (iterator.hasNext()) {
                    PendingMessage pending = iterator.next();
                    if (null != pending && null != pending.message
                            && pending.message.appId.equals(message.appId)
                            && pending.message.messageId == message.messageId) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Sent to every app that has a callback, whether enabled or not.
     */
    public void broadcastMessageAck(final String priority) {
        synchronized (nodes) {
            for (ConnectionInfo info : nodes.values()) {
                if (null != info.address) {
                    try {
                        info.address.onDataMessageAck(priority);
                    } catch (RemoteException e) {
                        Logger.errorWithException("MessageHandler", "handleDataMessageAck exception", e);
                    }
                }
            }
        }
    }

    public void forwardMessage(PushMessage message) {
        Logger.debug("MessageHandler", "handleProxyMessage");
        if (null != message) {
            String appId = message.appId;
            // Messages without an app id are neither queued nor delivered, and they do not enter
            // the duplicate window.
            if (!TextUtils.isEmpty(appId)) {
                // should check if message unique
                if (isDuplicateMessage(message.messageId)) {
                    return;
                }

                // The message is queued before delivery is attempted. If the app is unknown, has
                // no callback or throws, the message is still retried on each health check until
                // it is acknowledged or twelve hours old.
                synchronized (pendingMessages) {
                    PendingMessage pending = new PendingMessage();
                    pending.message = message;
                    pending.timestamp = SystemClock.elapsedRealtime();
                    pendingMessages.add(pending);
                }

                synchronized (nodes) {
                    ConnectionInfo info = nodes.get(appId);
                    if (null != info) {
                        if (null != info.address) {
                            try {
                                info.address.onMessage(message);
                            } catch (RemoteException e) {
                                Logger.errorWithException("MessageHandler", "handleProxyMessage exception", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty app id is only logged. For a known app, every field, including the callback, is
     * overwritten with the latest values and the heartbeat time is reset, so a new heartbeat can
     * replace an app's callback.
     */
    public void recordHeartbeat(ServerNodeCallback callback, String pkgName, String nodeAppId, String registration) {
        if (TextUtils.isEmpty(nodeAppId)) {
            Logger.error("MessageHandler", "handleAppHeartBeat but invalid getAppId, pkgName:" +
                    pkgName + ", getAppId=" + nodeAppId + ", getRegisterId=" + registration);
        } else {
            long now = SystemClock.elapsedRealtime();
            Logger.debug("MessageHandler", "handleAppHeartBeat pkgName:" + pkgName +
                    ", getAppId=" + nodeAppId + ", getRegisterId=" + registration + ", time=" + now);

            synchronized (nodes) {
                ConnectionInfo info = nodes.get(nodeAppId);
                if (null == info) {
                    info = new ConnectionInfo();
                    info.address = callback;
                    info.name = pkgName;
                    info.value = nodeAppId;
                    info.token = registration;
                    info.lastHeartbeatTime = now;

                    // A new app triggers an immediate bind request for all apps not yet enabled.
                    // The lock on nodes is simply re-entered by the same thread inside
                    // bindAllNodes.
                    nodes.put(nodeAppId, info);
                    bindAllNodes();
                } else {
                    info.address = callback;
                    info.name = pkgName;
                    info.value = nodeAppId;
                    info.token = registration;
                    info.lastHeartbeatTime = now;
                }
            }
        }
    }

    public int sendMessage(PushMessage message, boolean sync, int level, long timeout, AckCallback callback) {
        // 2 is returned when there is no session to send through; otherwise the session's own
        // result is passed back unchanged.
        int ret = 2;

        if (null == connectionSession) {
            Logger.error("MessageHandler", "handleSendMessage but no connection");
        } else {
            // The ack id is taken before the weak reference is checked, so a collected session
            // still uses up one id.
            int ackId = ackSequence.incrementAndGet();
            Logger.debug("MessageHandler", "handleSendMessage, sync=" + sync +
                    ", priority=" + level + ", timeout=" + timeout +
                    ", ack=" + ackId);

            ConnectSession session = connectionSession.get();
            if (null == session) {
                Logger.debug("MessageHandler", "handleSendMessage but no connection session");
            } else {
                ret = session.sendMessage(ackId, message, sync, level, timeout, callback);
            }
        }
        return ret;
    }
}
