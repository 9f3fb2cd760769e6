package com.qihoo.sdk.report.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One connectivity receiver for the whole SDK, fanning each change of network out to the
 * listeners: onNetworkChanged, then onNetworkConnected or onNetworkDisconnected, each with
 * whether a network is up and its type (ReportUtils.getActiveNetworkType, -1 for none).
 */
public class NetworkMonitor {
    public interface NetworkStateListener {
        void onNetworkChanged(boolean connected, int netType);

        void onNetworkDisconnected(boolean connected, int netType);

        void onNetworkConnected(boolean connected, int netType);
    }

    private static final CopyOnWriteArrayList<NetworkStateListener> listeners = new CopyOnWriteArrayList<NetworkStateListener>();
    private static BroadcastReceiver receiver;
    /** No type yet, so the first broadcast (the sticky one at registration) counts as a change. */
    private static int lastType = Integer.MIN_VALUE;

    public static void register(Context context, NetworkStateListener listener) {
        addListener(context, listener);
    }

    public static synchronized void addListener(Context context, NetworkStateListener listener) {
        listeners.addIfAbsent(listener);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int netType = ReportUtils.getActiveNetworkType(context);
                    if (netType == lastType) {
                        return;
                    }
                    lastType = netType;
                    boolean connected = netType != -1;
                    for (NetworkStateListener l : listeners) {
                        l.onNetworkChanged(connected, netType);
                        if (connected) {
                            l.onNetworkConnected(true, netType);
                        } else {
                            l.onNetworkDisconnected(false, netType);
                        }
                    }
                }
            };
            context.getApplicationContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void removeListener(Context context, NetworkStateListener listener) {
        listeners.remove(listener);
    }
}
