/*
 * Restarts the upload timer whenever the network monitor reports a change, using the service's
 * configured tick limit; the disconnect and connect callbacks do nothing.
 */
package com.qihoo.sdk.report.network;

import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.timer.UploadTimer;

class NetworkChangeListener implements NetworkMonitor.NetworkStateListener {
    final NetworkService service;

    NetworkChangeListener(NetworkService networkService) {
        this.service = networkService;
    }

    @Override
    public void onNetworkChanged(boolean b, int netType) {// 检测网络状态变更
        ReportUtils.logDebug("NetworkService","当前网络名称：" + netType);
        // start acts only when the timer is stopped, so a change while it runs keeps the current
        // tick count and limit.
        long level = ReportSettings.getMaxTicks(service);
        UploadTimer.getInstance(service.getApplicationContext()).start(level);
    }

    @Override
    public void onNetworkDisconnected(boolean b, int i) {

    }

    @Override
    public void onNetworkConnected(boolean b, int i) {

    }
}
