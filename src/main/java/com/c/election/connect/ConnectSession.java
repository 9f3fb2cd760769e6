/*
 * Keeps one push connection to the server alive and routes traffic over it. asyncStartLoop
 * connects through Connection, starts sendQueue, queues a ReceiveWork and an InitWork handshake,
 * has the MessageHandler bind all nodes, then registers connectivityReceiver and arms a wakeup
 * alarm. Each alarm runs checkConnectionStatus, which pings, checks node health or disconnects on
 * pong timeout, and then re-arms the alarm. Outgoing work is posted to sendQueue through sendWork,
 * and server replies come back into onMessage, which dispatches by op code. sendMessage pairs each
 * ack number with either a blocking waiter in ackWaiters or an ackCallbacks entry plus a delayed
 * handler message, and onDataAck or the timeout clears them.
 */
package com.c.election.connect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.c.election.AckCallback;
import com.c.election.MessageHandler;
import com.net.common.Logger;
import com.net.common.Task;
import com.net.common.TaskQueue;
import com.net.common.WakeupAlarmUtil;
import com.melvirex.election.connect.message.PushMessage;
import com.melvirex.election.connect.message.ServerReply;
import com.net.push.task.AckWork;
import com.net.push.task.BindWork;
import com.net.push.task.InitWork;
import com.net.push.task.PingWork;
import com.net.push.task.ReceiveWork;
import com.net.push.task.SendWork;
import com.net.push.task.UnbindWork;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectSession {

	private static final String[] errorNames = { "PINGPONG TIMEOUT", "READ FAIL", "ACK EXCEPTION", "BIND EXCEPTION",
			"INIT EXCEPTION", "PING EXCEPTION", "SEND EXCEPTION", "UNBIND EXCEPTION", "RECEIVE EXCEPTION",
			"RECEIVE EOF_EXCEPTION", "RECEIVE TIMEOUT_EXCEPTION" };

	/**
	 * Fires when an async send's ack deadline passes: sendMessage posts a message whose what is
	 * the ack number, delayed by the caller's timeout. The session is held through a
	 * WeakReference, so a pending delayed message does not keep it from being collected.
	 */
	private static class AckTimeoutHandler extends Handler {

		private WeakReference<ConnectSession> session;

		private AckTimeoutHandler(ConnectSession session) {
			this.session = new WeakReference<ConnectSession>(session);
		}

		/**
		 * msg.what中保存了超时的ack
		 */
		@Override
		public void handleMessage(Message msg) {
			ConnectSession session = this.session.get();
			if (session != null) {
				// The ack number is turned back into its string key because ackCallbacks is keyed
				// by Integer.toString(ack). onDataAck removes under the same lock, so only one of
				// the two gets the callback: onAck on timeout, or onAckMessage when the ack
				// arrives.
				String ack = Integer.toString(msg.what);
				AckCallback callback;
				synchronized (session.ackCallbacks) {
					callback = session.ackCallbacks.remove(ack);
				}
				if (callback != null) {
					Logger.error("ConnectSession", "wait ack timeout, ack=" + ack);
					try {
						callback.onAck();
					} catch (RemoteException e) {
						Logger.errorWithException("ConnectSession", "handle waitAckTimeout exception", e);
					}
				}
			}
		}
	}

	/**
	 * Gets CONNECTING with 0 when a connect starts, CONNECTED or DISCONNECTED with the connectLoop
	 * result, and DISCONNECTED with the caller's code from setDisconnected.
	 */
	public static interface ConnectionListener {

		public void onStatusChanged(ConnectStatus status, int error);
	}

	public static enum ConnectStatus {

		DISCONNECTED, CONNECTING, CONNECTED
	}

	/**
	 * Set by setDisconnected and cleared at the start of asyncStartLoop. connectLoop and
	 * asyncStartLoop poll it, so a disconnect that comes in while connecting aborts the start.
	 */
	private volatile boolean stopRequested;

	/**
	 * Elapsed-realtime stamps read by checkConnectionStatus: the last pong decides the server
	 * timeout, the last ping decides when to queue the next PingWork, and the last health check
	 * decides when to call checkNodesHealth.
	 */
	private volatile long lastPongTime;
	private volatile long lastPingTime;
	private volatile long lastHealthTime;
	/**
	 * Wifi心跳
	 */
	private long wifiHeartbeat = 90000L;
	/**
	 * 2G心跳
	 */
	private long mobileHeartbeat2g = 90000L;
	/**
	 * 3G心跳
	 */
	private long mobileHeartbeat3g = 90000L;
	/**
	 * 4G心跳
	 */
	private long mobileHeartbeat4g = 90000L;
	/**
	 * 备用Wifi心跳
	 */
	private long wifiHeartbeatAlt = 90000L;

	/**
	 * Used for unknown network states and when updateHeartbeat is given 0. It and the per-network
	 * values above are overwritten by handshake replies.
	 */
	private long defaultHeartbeat = 90000L;

	/**
	 * Heartbeat chosen for the current network. The alarm fires 15000 ms before it runs out, so
	 * 90000 gives a 75000 ms alarm.
	 */
	private long currentClientHeartbeat;

	/**
	 * Sent in BindWork. Plus 30000 ms, it is how long the server may stay silent before a pong
	 * timeout; the default 3600000 gives 3630000 ms.
	 */
	private long serverHeartbeat;
	/**
	 * When nonzero, these replace serverHeartbeat and the client interval in binding, the pong
	 * timeout, the ping and health interval, and the alarm delay.
	 */
	private long testServerHeartbeat;
	private long testClientHeartbeat;

	private volatile ConnectStatus status;
	/**
	 * 触发心跳检查的广播
	 */
	private PendingIntent heartbeatAlarmIntent;

	private Context context;
	private AckTimeoutHandler ackTimeoutHandler;
	private final Connection connection;
	private ConnectionListener connectionListener;
	private final MessageHandler serverCallback;
	/**
	 * 消息队列
	 */
	private TaskQueue sendQueue;

	/**
	 * Guarded by synchronizing on connectivityReceiver, and every register or unregister checks it
	 * first, so the receiver is never registered twice or unregistered while not registered.
	 */
	private boolean receiverRegistered;

	/**
	 * 用于waitForAckTimeout ack对应一个object
	 */
	private final Map<String, Object> ackWaiters;

	/**
	 * 用于waitForAck ack对应一个AckCallback,超时调用onAck,收到ack调用onAckMessage
	 */
	private final Map<String, AckCallback> ackCallbacks;

	public ConnectSession(Context context, MessageHandler serverCallback, ConnectionListener connectionListener) {
		serverHeartbeat = 3600000L;
		status = ConnectStatus.DISCONNECTED;
		currentClientHeartbeat = defaultHeartbeat;
		ackWaiters = new ConcurrentHashMap<String, Object>();
		ackCallbacks = new ConcurrentHashMap<String, AckCallback>();
		this.context = context;
		this.ackTimeoutHandler = new AckTimeoutHandler(this); // ack超时处理
		this.connectionListener = connectionListener;
		connection = new Connection();
		this.serverCallback = serverCallback;
		this.serverCallback.updateConnectionSession(this);
		// sendWork posts to this queue only while isRunning, and asyncStartLoop starts it only
		// after a successful connect.
		sendQueue = new TaskQueue(3); // 消息队列
		// 由alarm触发,在connectivityReceiver中被处理,调用checkConnectionStatus()
		heartbeatAlarmIntent = PendingIntent.getBroadcast(context, 500,
				new Intent("com.qihoo360.pushsdk.network.ACTION_CHECK_CONNECTION_STATUS"),
				PendingIntent.FLAG_CANCEL_CURRENT);
		// 关闭alarm
		cancelHeartbeatAlarm();
	}

	public boolean isConnected() {
		// 是否处于CONNECTED
		return status == ConnectStatus.CONNECTED;
	}

	/**
	 * Does nothing when already DISCONNECTED, so a second error on the same connection does not
	 * notify the listener or unregister the nodes again. Setting stopRequested also stops a
	 * connectLoop that is still retrying. The listener is told before the queue stops and the
	 * socket closes.
	 */
	public void setDisconnected(int error) {

		if (this.status != ConnectStatus.DISCONNECTED) {
			Logger.debug("ConnectSession", "setDisconnected, reason=" + error);
			status = ConnectStatus.DISCONNECTED;
			this.stopRequested = true;
			cancelHeartbeatAlarm();
			// 注销receiver
			synchronized (this.connectivityReceiver) {
				if (receiverRegistered) {
					context.unregisterReceiver(this.connectivityReceiver);
					receiverRegistered = false;
				}
			}
			if (this.connectionListener != null) {
				// 通知连接出错
				connectionListener.onStatusChanged(status, error);
			}
			// 停止发送队列,关闭连接,注销所有节点
			sendQueue.stop();
			connection.close();
			serverCallback.unregisterAll(error);
		}
	}

	public boolean isStopped() {
		return stopRequested;
	}

	/**
	 * Runs synchronously: it blocks through the connectLoop retries and a 300 ms sleep.
	 * networkState maps to a net code sent in InitWork and to the matching heartbeat; these are
	 * the same codes that onHandshakeResult stores under, so state 3 sends net 4 and uses
	 * mobileHeartbeat3g. Returns false when the connect fails or a stop arrives meanwhile. When
	 * already CONNECTED it only changes the chosen heartbeat and returns true.
	 */
	public boolean asyncStartLoop(int networkState) {
		int net;
		switch (networkState) {
		case 0:
			net = 16;
			this.currentClientHeartbeat = wifiHeartbeatAlt;
			break;
		case 1:
			net = 1;
			this.currentClientHeartbeat = wifiHeartbeat;
			break;
		case 2:
			net = 2;
			this.currentClientHeartbeat = mobileHeartbeat2g;
			break;
		case 3:
			net = 4;
			this.currentClientHeartbeat = mobileHeartbeat3g;
			break;
		case 4:
			net = 8;
			this.currentClientHeartbeat = mobileHeartbeat4g;
			break;
		case 99:
			net = 0;
			this.currentClientHeartbeat = defaultHeartbeat;
			break;
		default:
			net = 0;
			this.currentClientHeartbeat = defaultHeartbeat;
			break;
		}
		Logger.debug("ConnectSession", "asyncStartLoop, networkType=" + networkState + ", workNet=" + net + ", heartBeatInterval:"
				+ currentClientHeartbeat + ", status:" + status);

		// Cleared before connecting, so a stop left over from an earlier disconnect does not abort
		// this attempt.
		stopRequested = false;
		if (status == ConnectStatus.DISCONNECTED || status == ConnectStatus.CONNECTING) {
			// 建立TCP连接
			int ret = connectLoop();
			if (ret != 0) {
				Logger.error("ConnectSession", "asyncStartLoop connected failed!");
				return false;
			}
			// A stop requested during connectLoop ends the start here, before the send queue
			// starts or any work is queued.
			if (stopRequested) {
				// connected but need stop
				Logger.debug("ConnectSession", "connected but need stop");
				return false;
			}
			Logger.debug("ConnectSession", "asyncStartLoop connected");
			// 启动发消息的工作线程
			sendQueue.start();
			ReceiveWork receiveWork = new ReceiveWork(this, connection);
			receiveWork.setFinished(true);
			this.sendWork(receiveWork);

			// Seconds since the epoch, carried in the handshake.
			long timestamp = System.currentTimeMillis() / 1000;
			// 握手,告诉server基本信息
			this.sendWork(new InitWork(this, connection, net, timestamp));
			// sendWork不等待消息发送结束就返回，需要在bindAllNodes前等所有消息都发送成功，再添加sleep。
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Logger.errorWithException("ConnectSession", "init and wait to bind exception", e);
			}
			// start bind every push node. 绑定所有注册过的推送消息。
			serverCallback.bindAllNodes();
			// 更新时间戳,用于检测连接状态
			long now = SystemClock.elapsedRealtime();
			// All three stamps start now, so the first checkConnectionStatus measures from this
			// connect rather than from zero or an earlier connection.
			this.lastPongTime = now;
			this.lastPingTime = now;
			this.lastHealthTime = now;
			// 注册成功,注册ConnectivityReceiver
			synchronized (this.connectivityReceiver) {
				if (!receiverRegistered) {
					IntentFilter filter = new IntentFilter();
					filter.addAction("com.qihoo360.pushsdk.network.ACTION_CHECK_CONNECTION_STATUS");
					context.registerReceiver(this.connectivityReceiver, filter);
					receiverRegistered = true;
				}
			}
			// 触发下一次检测连接状态
			arrangeHeartbeatAlarm();
		}
		return true;
	}

	/**
	 * Binds with testServerHeartbeat when it is set, otherwise with serverHeartbeat. The ping
	 * follows only when the bind was queued (sendWork returned 0), and lastPingTime is reset so
	 * checkConnectionStatus does not ping again at once.
	 */
	public void bindApp(String app_id, String nofity_id) {
		Logger.debug("ConnectSession", "bindApp, getAppId=" + app_id + ", getRegisterId=" + nofity_id + ", heartbeatServer=" + serverHeartbeat
				+ ", temp heartbeatServer=" + this.testServerHeartbeat);

		int r = this.sendWork(
				this.testServerHeartbeat == 0 ? new BindWork(this, connection, app_id, nofity_id, serverHeartbeat)
						: new BindWork(this, connection, app_id, nofity_id, this.testServerHeartbeat));
		// 发ping
		if (r == 0) {
			// ping
			this.sendWork(new PingWork(this, connection));
			this.lastPingTime = SystemClock.elapsedRealtime();
		} else {
			Logger.warn("ConnectSession", "bindApp but not connected, getAppId=" + app_id + ", getRegisterId=" + nofity_id
					+ ", heartbeatServer=" + this.testServerHeartbeat);
		}
	}

	public void unbindApp(String app_id, String nofity_id) {
		Logger.debug("ConnectSession", "unbindApp, getAppId=" + app_id + ", getRegisterId=" + nofity_id);
		this.sendWork(new UnbindWork(this, connection, app_id, nofity_id));
	}

	/**
	 * Returns 2 when not connected or the connection check fails, 1 when the queue is not running,
	 * and 0 once queued without waiting. With waitForAck it returns 3 if the send or the ack wait
	 * runs out of time, -1 on interrupt, and otherwise the work's getState(). timeout is one
	 * budget in milliseconds for both send and ack: 10000 with the send done after 3000 leaves
	 * 7000 to wait for the ack.
	 */
	public int sendMessage(int ack, PushMessage message, boolean waitForAck, int priority, long timeout, AckCallback onAckCallback) {
		Logger.debug("ConnectSession", "sendMessage, ack=" + ack + ", sync=" + waitForAck + ", priority=" + priority + ", timeout="
				+ timeout + ", onAckCallback=" + onAckCallback);
		long now = SystemClock.elapsedRealtime();
		int ret;
		if (this.isConnected()) {
			// A send counts as activity, so lastPingTime is bumped before checkConnectionStatus;
			// that keeps the check from queuing an extra ping, though it may still run the node
			// health check.
			this.lastPingTime = now;
			// 检查连接状态
			if (this.checkConnectionStatus()) {
				// Each send pushes the next heartbeat alarm a full interval later.
				this.arrangeHeartbeatAlarm();
				SendWork work = new SendWork(this.sendQueue, this, this.connection, ack, message);
				work.setPriority(priority);
				if (!waitForAck && onAckCallback != null) {
					// 异步发消息，注册ack超时和onACKCallback,超时时间为timeout。Registered before the send,
					// so an ack that comes back at once finds its callback.
					synchronized (this.ackCallbacks) {
						this.ackCallbacks.put(Integer.toString(ack), onAckCallback);
						ackTimeoutHandler.sendEmptyMessageDelayed(ack, timeout);
					}
				}

				// 添加一个ack对应的锁,发送之前注册,避免ack先于等待到达
				Object waiter = new Object();
				if (waitForAck) {
					this.ackWaiters.put(Integer.toString(ack), waiter);
				}

				// 发消息
				ret = this.sendWork(work);

				if (ret == 0) {
					WakeupAlarmUtil.sendWakeupBroadcast(context, 1);
					if (waitForAck) {
						// The isDone checks and the wait run under work's monitor, so a completion
						// signalled on that monitor between the check and the wait is not lost.
						synchronized (work) {
							try {
								// 等待消息发送结束,发送之前加锁
								if (!work.isDone()) {
									work.wait(timeout);
								}
								// Still not done after the wait: the waiter is dropped and the
								// work cancelled, giving 3.
								if (!work.isDone()) {
									Logger.debug("ConnectSession", "sendMessage but timeout, ack=" + ack);
									ret = 3;
									this.ackWaiters.remove(Integer.toString(ack));
									work.cancel();
								} else {
									Logger.debug("ConnectSession", "sendMessage send completed and start waiting ack, ack=" + ack);
									timeout -= (SystemClock.elapsedRealtime() - now);
									if (timeout > 0) {
										// 消息发送结束后等待收到Ack
										synchronized (waiter) {
											try {
												// Waits only if the waiter is still registered. If
												// onDataAck already removed it, the ack came in
												// during the send and its notify has already passed,
												// so waiting would use up the whole remaining
												// timeout.
												if (this.ackWaiters.get(Integer.toString(ack)) == waiter) {
													waiter.wait(timeout);
												}
											} catch (InterruptedException ex) {
												return -1;
											}
										}
										// 无论如何,都移除该ack对应的waiter.如果移除失败,会在onDataAck中再次移除.
										this.ackWaiters.remove(Integer.toString(ack));
										ret = work.getState();
									} else {
										Logger.debug("ConnectSession", "sendMessage send completed but wait ack timeout, ack="
												+ ack);
										ret = 3;
										this.ackWaiters.remove(Integer.toString(ack));
										work.cancel();
									}
								}
							} catch (InterruptedException ex) {
								return -1;
							}
						}
					}
				} else {
					// 发送队列未运行
					Logger.error("ConnectSession", "asyncSendWork failed, result=" + ret);
					// The queue was not running, so both registrations and the pending timeout
					// message are undone; otherwise a stale callback would later get onAck.
					this.ackWaiters.remove(Integer.toString(ack));
					synchronized (this.ackCallbacks) {
						this.ackCallbacks.remove(Integer.toString(ack));
						ackTimeoutHandler.removeMessages(ack);
					}
				}
			} else {
				ret = 2;
			}
		} else {
			ret = 2;
		}
		return ret;
	}

	/**
	 * 客户端发完HelloWork及ping之后,服务器的响应消息来到了这里。
	 */
	public void onMessage(ServerReply pongMsg) {
		// A null reply is ignored; unknown op codes are only logged.
		if (pongMsg != null) {
			int op = pongMsg.getOp();
			if (1 == op) {
				this.onPong(pongMsg);
			} else if (3 == op) {
				this.onData(pongMsg);
			} else if (6 == op) {
				this.onBindResult(pongMsg);
			} else if (7 == op) {
				this.onUnbindResult(pongMsg);
			} else if (14 == op) {
				this.onDataAck(pongMsg);
			} else if (15 == op) {
				this.onHandshakeResult(pongMsg);
			} else {
				Logger.error("ConnectSession", "onMessage but invalid operation: " + op);
			}
		}
	}

	public void resetConnection() {
		// Only tells the server list that the network changed; the open socket stays as it is.
		this.connection.resetServers();
	}

	/**
	 * The host and port take effect at the next connect. The heartbeat values are read at the next
	 * binding, check or alarm arrangement.
	 */
	public void setTestServer(String host, int port, long heartbeatClient, long heartbeatServer) {
		Logger.debug("ConnectSession", "setTestServer, host=" + host + ", port=" + port + ", heartbeatClient=" + heartbeatClient
				+ ", heartbeatServer=" + heartbeatServer);
		this.testClientHeartbeat = heartbeatClient;
		this.testServerHeartbeat = heartbeatServer;
		this.connection.setTestServer(host, port);
	}

	public void updateHeartbeat(long heartbeatClient, long heartbeatServer) {
		// Zero means no change: a client value of 0 becomes defaultHeartbeat, and a server value
		// of 0 keeps the current serverHeartbeat.
		heartbeatClient = heartbeatClient == 0 ? this.defaultHeartbeat : heartbeatClient;
		heartbeatServer = heartbeatServer == 0 ? this.serverHeartbeat : heartbeatServer;
		Logger.debug("ConnectSession", "updateHeartbeat, heartbeatClient=" + heartbeatClient + ", heartbeatServer=" + heartbeatServer
				+ ", current client heartbeat=" + this.currentClientHeartbeat + ", current server heartbeat=" + this.serverHeartbeat);
		// Only a real change re-arms the alarm (when connected) and asks the handler to rebind
		// active nodes; an identical repeat call only logs.
		if (heartbeatClient != this.currentClientHeartbeat || heartbeatServer != this.serverHeartbeat) {
			this.currentClientHeartbeat = heartbeatClient;
			this.serverHeartbeat = heartbeatServer;
			if (this.isConnected()) {
				this.arrangeHeartbeatAlarm();
			}
			this.serverCallback.rebindActiveNodes();
		}
	}

	public long getClientHeartbeat() {
		return this.testClientHeartbeat == 0 ? this.currentClientHeartbeat : this.testClientHeartbeat;
	}

	private void onPong(ServerReply pongMsg) {
		Logger.debug("ConnectSession", "receive pong message");
		this.lastPongTime = SystemClock.elapsedRealtime();
	}

	/**
	 * 服务端消息到来.这个消息可能来自于中心消息或用户消息
	 */
	private void onData(ServerReply pongMsg) {
		// The data message is acknowledged before its payloads are forwarded. An empty or missing
		// ack attribute skips the reply, but the messages are still forwarded.
		String ack = pongMsg.getAttribute("ack");
		List<PushMessage> messages;

		Logger.debug("ConnectSession", "receive data message, ack=" + ack);
		if (!TextUtils.isEmpty(ack)) {
			// 回复收到消息
			this.sendWork(new AckWork(this, this.connection, "ack:" + ack));
		}
		messages = pongMsg.getMessages();
		if (messages != null) {
			for (PushMessage message : messages) {
				// 广播消息给所有注册的监听者，与waitForAck无关，waitForAck仅针对于发送方。
				this.serverCallback.forwardMessage(message);
			}
		}
	}

	private void onBindResult(ServerReply pongMsg) {
		String app_id = pongMsg.getAttribute("id");
		String r = pongMsg.getAttribute("r");

		// Only r equal to "0" registers the node; any other r, or none, is logged and the node
		// stays unregistered.
		if (!TextUtils.isEmpty(r) && r.equals("0")) {
			Logger.debug("ConnectSession", "receive bind result, getAppId: " + app_id + ", r: " + r);
			this.serverCallback.registerNode(app_id);
		} else {
			Logger.error("ConnectSession", "receive bind result but invalid message");
		}
	}

	private void onUnbindResult(ServerReply pongMsg) {
		String app_id = pongMsg.getAttribute("id");
		String r = pongMsg.getAttribute("r");
		if (!TextUtils.isEmpty(r) && r.equals("0")) {
			Logger.debug("ConnectSession", "receive unbind result, getAppId: " + app_id + ", r: " + r);
			this.serverCallback.unregisterNode(app_id);
		} else {
			Logger.debug("ConnectSession", "receive unbind result but invalid message");
		}
	}

	private void onDataAck(ServerReply pongMsg) {
		String ack = pongMsg.getAttribute("ack");
		// An ack also counts as a pong. Both kinds of waiter are cleared: a blocking sender is
		// woken with notifyAll, and an async callback is removed together with its timeout message
		// under the ackCallbacks lock, so AckTimeoutHandler cannot fire it too. A non-numeric ack
		// only logs the parse error, and the map removal still runs.
		if (!TextUtils.isEmpty(ack)) {
			Logger.debug("ConnectSession", "receive data message ack, ack: " + ack);
			// 收到ack,同时视为收到pong
			this.lastPongTime = SystemClock.elapsedRealtime();
			// 收到ack
			Object waiter = this.ackWaiters.remove(ack);
			if (waiter != null) {
				synchronized (waiter) {
					waiter.notifyAll();
				}
			}
			// onACKCallback ack超时处理
			AckCallback onAckCallback;
			synchronized (this.ackCallbacks) {
				try {
					// 收到消息,删除超时消息,
					ackTimeoutHandler.removeMessages(Integer.parseInt(ack));
				} catch (NumberFormatException ex) {
					Logger.errorWithException("ConnectSession", "invalid ack: " + ack, ex);
				}
				// 使用ack删除ackCallbacks中保存的onACKCallback
				onAckCallback = this.ackCallbacks.remove(ack);
			}

			if (onAckCallback != null) {
				try {
					// 调用onACKCallback
					onAckCallback.onAckMessage(ack);
				} catch (RemoteException ex) {
					Logger.errorWithException("ConnectSession", "handle onAckCallback exception", ex);
				}
			}
			// 对注册的消息监听者广播ack收到的消息。
			this.serverCallback.broadcastMessageAck(ack);
		} else {
			Logger.error("ConnectSession", "receive data message ack but invalid message");
		}
	}

	/**
	 * The server's t is in seconds and net is one of the codes sent in InitWork; net=4 with t=120
	 * sets mobileHeartbeat3g to 120000 ms. currentClientHeartbeat is not changed here, so the new
	 * value is picked up at the next asyncStartLoop. Unknown net codes are ignored and bad numbers
	 * are logged.
	 */
	private void onHandshakeResult(ServerReply pongMsg) {
		String timestamp = pongMsg.getAttribute("ts");
		String net = pongMsg.getAttribute("net");
		String timeout = pongMsg.getAttribute("t");
		int heartbeat;
		Logger.debug("ConnectSession", "receive handshake result message, ts=" + timestamp + ", net=" + net + ", t=" + timeout);
		if (!TextUtils.isEmpty(net) && !TextUtils.isEmpty(timeout)) {
			try {
				int network = Integer.valueOf(net).intValue();
				heartbeat = Integer.valueOf(timeout).intValue() * 1000;
				switch (network) {
				case 1:
					this.wifiHeartbeat = heartbeat;
					break;
				case 2:
					this.mobileHeartbeat2g = heartbeat;
					break;
				case 4:
					this.mobileHeartbeat3g = heartbeat;
					break;
				case 8:
					this.mobileHeartbeat4g = heartbeat;
					break;
				case 0:
					this.defaultHeartbeat = heartbeat;
					break;
				case 16:
					this.wifiHeartbeatAlt = heartbeat;
				}
			} catch (Exception ex) {
				Logger.errorWithException("ConnectSession", "setup keep alive timeout exception", ex);
			}
		}
	}

	/**
	 * Makes up to 5 attempts, each closing and then calling connect, which itself tries up to five
	 * times. Only an exception brings the 10 s pause; a plain false retries at once. Gives 0 and
	 * CONNECTED on success and 2 and DISCONNECTED otherwise; a stop request breaks out as a
	 * failure.
	 */
	private int connectLoop() {
		Logger.debug("ConnectSession", "begin to connect");
		this.status = ConnectStatus.CONNECTING;
		if (this.connectionListener != null) {
			connectionListener.onStatusChanged(this.status, 0);
		}
		boolean succeed = false;
		// 最多尝试5次,出现异常时等待10秒
		for (int failCount = 0; failCount < 5L; failCount++) {
			if (stopRequested) {
				Logger.debug("ConnectSession", "connect but need stop");
				break;
			}
			try {
				// 每次建立链接前,都需要关闭
				connection.close();
				succeed = connection.connect();
				if (succeed) {
					Logger.debug("ConnectSession", "connected successfully");
					break;
				}
				Logger.error("ConnectSession", "fail to connect, count=" + (failCount + 1));
			} catch (Exception ex) {
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException ex2) {
					Logger.errorWithException("ConnectSession", "wait retry exception", ex);
				}
			}
		}
		int ret;
		if (succeed) {
			status = ConnectStatus.CONNECTED;
			ret = 0;
		} else {
			status = ConnectStatus.DISCONNECTED;
			ret = 2;
		}
		if (this.connectionListener != null) {
			// 通知连接状态改变
			connectionListener.onStatusChanged(this.status, ret);
		}
		return ret;
	}

	private int sendWork(Task work) {
		// Gives 0 once posted and 1 when the queue is not running; callers use this to tell
		// whether the work was accepted.
		if (sendQueue.isRunning()) {
			sendQueue.post(work);
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Node health and ping run every currentClientHeartbeat minus 15000 ms (or
	 * testClientHeartbeat), and the link is dropped when no pong or ack has come within the server
	 * heartbeat plus 30000 ms. With the defaults that is a check every 75000 ms and a disconnect
	 * after 3630000 ms of silence.
	 */
	private boolean checkConnectionStatus() {
		boolean isOnline;
		if (this.isConnected()) {
			// heartbeat对比lastPingTime,lastPongTime,lastHealthTime，如果大于了heartbeat就重新发送ping或检测节点。
			long now = SystemClock.elapsedRealtime();
			long heartbeat;
			long heartbeat3;
			// connection time out
			heartbeat = this.currentClientHeartbeat - 0L - 15000L;
			if (this.testClientHeartbeat > 0) {
				heartbeat = this.testClientHeartbeat;
			}
			// pong time out
			if (this.testServerHeartbeat == 0) {
				heartbeat3 = this.serverHeartbeat + 30000L;
			} else {
				heartbeat3 = this.testServerHeartbeat + 30000L;
			}
			Logger.debug("ConnectSession", "checkConnectionStatus, heartbeat=" + this.currentClientHeartbeat
					+ ", check connection interval=" + heartbeat + ", now=" + now + ", last node health=" + this.lastHealthTime
					+ ", last ping=" + this.lastPingTime + ", last pong=" + this.lastPongTime + ", pong timeout=" + heartbeat3);
			if (Math.abs(now - this.lastHealthTime) >= heartbeat) {
				this.serverCallback.checkNodesHealth();
				this.lastHealthTime = now;
			}
			// 检查上次pong是否超过了heartbeat3
			if (Math.abs(now - this.lastPongTime) >= heartbeat3) {
				Logger.error("ConnectSession", "remote ping-pong timeout, set to disconnected");
				// ping-pong time out, set to disconnected
				this.setDisconnected(500);
				isOnline = false;
			} else {
				if (Math.abs(now - this.lastPingTime) >= heartbeat) {
					this.sendWork(new PingWork(this, this.connection)); // ping
					this.lastPingTime = now;
				}
				isOnline = true;
			}
		} else {
			Logger.error("ConnectSession", "checkNodeHealth but is not connected");
			isOnline = false;
		}
		return isOnline;
	}

	/**
	 * 取消心跳闹钟
	 */
	private void cancelHeartbeatAlarm() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(this.heartbeatAlarmIntent);
	}

	/**
	 * 重新安排心跳闹钟
	 */
	private void arrangeHeartbeatAlarm() {
		// Replaces any earlier alarm with one wakeup at now plus (currentClientHeartbeat minus
		// 15000) ms, so 90000 gives 75000, which leaves room for the round trip before the
		// interval ends. A nonzero testClientHeartbeat is used unchanged instead. From KITKAT on
		// setExact is used, because plain set may be deferred and batched there.
		long delay = this.currentClientHeartbeat - 0L - 15000L;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 清除上次的
		am.cancel(this.heartbeatAlarmIntent);
		if (this.testClientHeartbeat == 0) {
			Logger.debug("ConnectSession", "arrange next alarm for heartbeat, interval=" + delay
					+ ", window=0, round trip=15000");
			// 重新安排闹钟处理
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, this.heartbeatAlarmIntent);
			} else {
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, this.heartbeatAlarmIntent);
			}
		} else {
			Logger.debug("ConnectSession", "arrange next alarm for heartbeat (TEST), interval=" + this.testClientHeartbeat);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + this.testClientHeartbeat,
						this.heartbeatAlarmIntent);
			} else {
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + this.testClientHeartbeat,
						this.heartbeatAlarmIntent);
			}
		}
	}

	/**
	 * 监听心跳闹钟发出的ACTION_CHECK_CONNECTION_STATUS广播
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("ConnectSession", "receive " + intent);
			// A wakeup broadcast goes out before the check. The alarm is re-armed only while still
			// connected, so after a disconnect the cycle stops until the next asyncStartLoop arms
			// it.
			if ("com.qihoo360.pushsdk.network.ACTION_CHECK_CONNECTION_STATUS".equals(intent.getAction())) {
				WakeupAlarmUtil.sendWakeupBroadcast(context, 0);
				if (checkConnectionStatus()) {
					arrangeHeartbeatAlarm();
				} else {
					Logger.debug("ConnectSession", "not connected, not to arrange next alarm to check connection");
				}

			}
		}
	};
}
