/*
 * Watches connectivity broadcasts and tells a StateListener when the network type from NetUtil or
 * the local IP differs from the last values seen. start registers the receiver once and runs a
 * check at once. Each broadcast cancels any pending check, then runs it immediately when the type
 * is 99 or schedules it 3000 ms later. stop cancels the pending check and unregisters.
 * networkState and lastIp carry the previous values from one check to the next.
 */
package com.c.election.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.net.common.Logger;
import com.net.common.NetUtil;

public class NetworkMonitor {
    private final Context context;
    private StateListener listener;
    private Handler handler;

    /**
     * Starts at 99, so the first check after start reports a change unless the current type is
     * also 99 and the IP compares equal to null.
     */
    private int networkState = 99;
    private String lastIp;

    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("NetworkMonitor", "receive " + intent.getAction());
            // Dropping the queued check first means a burst of broadcasts leaves only the latest
            // check scheduled.
            handler.removeCallbacks(checkTask);
            if (NetUtil.getNetworkType(NetworkMonitor.this.context) == 99) {
                checkTask.run();
            } else {
                handler.postDelayed(checkTask, 3000);
            }
        }
    };

    private Runnable checkTask = new Runnable() {
        public void run() {
            boolean networkChanged = false;
            int curValue = NetUtil.getNetworkType(context);
            String ip = NetUtil.getLocalIp();
            Logger.debug("NetworkMonitor", "current network state: " + curValue + ", old=" + networkState +
                    ", old IP=" + lastIp + ", new IP=" + ip);
            if (curValue == networkState) {
                if (!equalsNullable(ip, lastIp)) {
                    networkChanged = true;
                }
            } else {
                networkChanged = true;
                networkState = curValue;
            }

            // While the state is 99 the stored IP is forced to the empty string, so the next
            // comparison is against that rather than the last real address.
            lastIp = networkState == 99 ? "" : ip;
            if (networkChanged && listener != null) {
                listener.onStateChanged(networkState);
            }
        }
    };

    private boolean equalsNullable(Object a, Object b) {
        return (a == null && b == null) || ((a != null && b != null) && a.equals(b));
    }

    public NetworkMonitor(Context ctx) {
        this.context = ctx;
        // The no-argument Handler binds to the constructing thread's Looper, which is where
        // delayed checks run.
        this.handler = new Handler();
    }

    public void start(StateListener listener) {
        Logger.debug("NetworkMonitor", "start");
        this.listener = listener;
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(1000);
            this.context.registerReceiver(receiver, filter);
            registered = true;
        }
        checkTask.run();
    }

    public void stop() {
        Logger.debug("NetworkMonitor", "stop");
        handler.removeCallbacks(checkTask);
        if (registered) {
            this.context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public interface StateListener {
        void onStateChanged(int newState);
    }
}
