package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.NetworkMonitor;

/**
 * Stops the upload timer soon after the network goes (BackgroundStopTask); NetworkService's
 * listener starts it again when a network returns.
 */
class TimerNetworkListener implements NetworkMonitor.NetworkStateListener {
    final UploadTimer timer;

    TimerNetworkListener(UploadTimer uploadTimer) {
        this.timer = uploadTimer;
    }

    @Override
    public void onNetworkChanged(boolean connected, int netType) {
    }

    @Override
    public void onNetworkDisconnected(boolean connected, int netType) {
        new Thread(new BackgroundStopTask(this)).start();
    }

    @Override
    public void onNetworkConnected(boolean connected, int netType) {
    }
}
