/*
 * Keeps a connection session running while the network is available and reports every session
 * status to a weakly held MonitorServer. NetworkMonitor reports the network type to
 * NetworkChangeListener, which resets the session and then wakes or parks the WatchDog thread.
 * While working, WatchDog repeatedly calls session.asyncStartLoop and waits 5 s or 90 s between
 * calls; while parked, it waits until notified. Session status changes come back through
 * sessionListener, which schedules reconnectTask with backoff after error codes 500 to 510. The
 * started flag gates reconnects, and stop() ends the thread.
 */
package com.c.election.connect;

import android.content.Context;
import android.os.Handler;

import com.c.election.MessageHandler;
import com.c.election.MonitorServer;
import com.net.common.Intervals;
import com.net.common.Logger;
import com.c.election.connect.ConnectSession.ConnectStatus;
import com.c.election.connect.ConnectSession.ConnectionListener;
import com.c.election.connect.NetworkMonitor.StateListener;

import java.lang.ref.WeakReference;
import java.util.Random;

public class ConnectManager {

	private static final String TAG = "ConnectManager";

	private final NetworkChangeListener networkListener = new NetworkChangeListener();
	private final NetworkMonitor networkMonitor;
	private final ConnectSession session;
	/**
	 * Monitor shared by WatchDog's waits and by wake, sleep and quit, whose notify cuts a wait
	 * short.
	 */
	private final Object lock = new Object();
	private final WeakReference<MonitorServer> listenerRef;
	private Handler handler;
	private int networkType;
	private boolean networkAvailable;
	private WatchDog watchDog;
	private boolean started;
	private Context context;

	private ConnectSession.ConnectionListener sessionListener = new ConnectionListener() {

		// Index into Intervals.shortDelays; with four entries, successive abnormal disconnects use
		// indexes 0, 1, 2, 3, 3 and so on, and a connect or any other disconnect resets it to 0.
		private int retryIndex;

		@Override
		public void onStatusChanged(ConnectStatus status, int errorNo) {
			Logger.debug(
			        TAG,
			        "ConnectionSession onStateChanged, started=" + started
			                + ", status=" + status + ", reason=" + errorNo
			                + ", retry index=" + retryIndex);

			if (status == ConnectStatus.CONNECTED) {
				this.retryIndex = 0;

			} else if (status == ConnectStatus.DISCONNECTED) {
				if (errorNo >= 500 && errorNo <= 510) {
					/*
					 * 异常断开连接，尝试重连
					 */
					handler.removeCallbacks(reconnectTask);
					if (started) {
						if (networkAvailable) {
							long base = Intervals.shortDelays[retryIndex];
							// Adds 0 to 999 ms of random jitter to the backoff delay.
							long delay = base + new Random().nextInt(1000);
							Logger.debug(TAG,
							        "abnormal disconnected, retry wait time="
							                + delay);
							handler.postDelayed(reconnectTask, delay);
							retryIndex = Math.min(retryIndex + 1,
							        Intervals.shortDelays.length - 1);
						}
					}

				} else {
					this.retryIndex = 0;
				}
			}

			// After stop() clears the reference, statuses are no longer forwarded.
			MonitorServer listener = ConnectManager.this.listenerRef.get();
			if (listener != null) {
				listener.onConnectionStatusChanged(status, errorNo);
			}
		}
	};
	private Runnable reconnectTask = new Runnable() {

		@Override
		public void run() {
			Logger.debug(TAG, "re-connect runnable is triggered, started="
			        + started + ", network available=" + networkAvailable);
			// Checked again when the task fires, because the network or started state may have
			// changed during the delay.
			if (started) {
				if (networkAvailable) {
					startWatchDog();
				}
			}
		}
	};

	public ConnectManager(Context context, MonitorServer listener,
	        MessageHandler handler) {
		this.context = context;
		networkMonitor = new NetworkMonitor(context);
		session = new ConnectSession(context, handler, sessionListener);
		listenerRef = new WeakReference<MonitorServer>(listener);
		// Bound to the constructing thread's Looper; reconnectTask runs on that thread.
		this.handler = new Handler();
	}

	public void start() {
		Logger.debug(TAG, "start");
		started = true;
		networkMonitor.start(networkListener);
	}

	public synchronized void stop() {
		Logger.debug(TAG, "stop");
		started = false;
		// Clearing the reference stops status forwarding even if the session still reports
		// changes.
		listenerRef.clear();
		networkMonitor.stop();
		stopWatchDog();
		// Dropping the reference lets a later startWatchDog create a new thread, since a quit
		// thread does not run again.
		if (watchDog != null) {
			watchDog.quit();
			watchDog = null;
		}
	}

	public void setTestServer(String testHost, int testPort,
	        long testHeartbeatClient, long testHeartbeatServer) {
		Logger.debug(TAG, "setTestServer, host=" + testHost + ", port="
		        + testPort + ", heartbeatClient=" + testHeartbeatClient
		        + ", heartbeatServer=" + testHeartbeatServer);
		session.setTestServer(testHost, testPort, testHeartbeatClient, testHeartbeatServer);
	}

	public void updateHeartbeat(long updateHeartbeatClient, long updateHeartbeatServer) {
		Logger.debug(TAG, "updateHeartbeat, heartbeatClient="
		        + updateHeartbeatClient + ", heartbeatServer=" + updateHeartbeatServer);
		session.updateHeartbeat(updateHeartbeatClient, updateHeartbeatServer);
	}

	/**
	 * Creates the thread lazily and at most once while it exists; every call wakes it, whether new
	 * or parked.
	 */
	private synchronized void startWatchDog() {
		/**
		 * 启动连接线程
		 */
		if (watchDog == null) {
			Logger.debug(TAG, "create WatchDog");
			watchDog = new WatchDog();
			watchDog.start();
		}

		Logger.debug(TAG, "startWatchDog");
		watchDog.wake();
	}

	private synchronized void stopWatchDog() {
		Logger.debug(TAG, "stopWatchdog");
		this.handler.removeCallbacks(this.reconnectTask);
		if (watchDog != null) {
			watchDog.sleep();
		}
	}

	private class WatchDog extends Thread {

		private boolean working;
		/**
		 * Volatile so that the loop condition sees quit() from another thread.
		 */
		private volatile boolean alive = true;

		public void run() {
			Logger.debug(TAG, "watchdog is started");

			while (alive) {
				Logger.debug(TAG, "watchdog start loop, alive=" + alive
				        + ", working=" + working + ", netWork=" + networkAvailable);

				if (alive && working) {
					boolean ret = session.asyncStartLoop(networkType);
					Logger.debug(TAG, "watchdog start loop result=" + ret + ", working=" + working);

					// Checked again because sleep() may have run during asyncStartLoop; in that
					// case the thread skips the retry wait and parks below.
					if (working) {
						synchronized (lock) {
							try {
								if (!ret && networkAvailable) {
									/**
									 * 连接失败或关闭，睡眠5秒再试
									 */
									Logger.debug(TAG, "normal wake up, time=5000");
									lock.wait(5000L);

								} else {
									/**
									 * 连接正在运行或者网络不可用, 睡眠1.5分钟再检查一下
									 */
									Logger.debug(TAG, "lazy wake up, time=90000");
									lock.wait(90000L);

								}
							} catch (InterruptedException e) {
								Logger.errorWithException(TAG,
								        "wait retry exception", e);
							}
						}
					}
				}

				synchronized (lock) {
					// Parks with no timeout until wake(), sleep() or quit() notifies the monitor.
					if (alive && !working) {
						try {
							Logger.debug(TAG, "watchdog is going to wait");
							lock.wait();
							Logger.debug(TAG, "watchdog is waked up");
						} catch (InterruptedException e) {
							Logger.errorWithException(TAG, "wait watchdog exception", e);
						}
					}
				}
			}

			Logger.debug(TAG, "watchdog is stopped");
		}

		private void wake() {
			synchronized (lock) {
				working = true;
				lock.notify();
			}
		}

		private void quit() {
			synchronized (lock) {
				alive = false;
				lock.notify();
			}
			// The interrupt breaks a wait that is already in progress; alive is set first, so the
			// loop exits instead of looping again.
			interrupt();
		}

		private void sleep() {
			// The session is marked disconnected before the flag is cleared, so the next loop pass
			// parks instead of reconnecting.
			session.setDisconnected(0);
			synchronized (lock) {
				working = false;
				lock.notify();
			}
		}
	}

	private class NetworkChangeListener implements StateListener {

		@Override
		public void onStateChanged(int networkType) {
			ConnectManager.this.networkType = networkType;
			Logger.debug(TAG, "onNetworkChange, networkType="
			        + ConnectManager.this.networkType);

			// Every network change starts from a fresh connection, even when the network stays
			// available.
			ConnectManager.this.session.resetConnection();
			switch (networkType) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4: {
					networkAvailable = true;
					startWatchDog();
					break;
				}

				case 99: {
					networkAvailable = false;
					stopWatchDog();
					break;
				}

				// Unknown types are treated like no network.
				default:
					Logger.error(TAG, "unknown network type: " + networkType);
					networkAvailable = false;
					stopWatchDog();
					break;
			}
		}
	}
}
