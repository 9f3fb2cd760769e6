package com.qihoo.sdk.report;

import android.content.Context;
import android.content.Intent;

import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.network.SurvivalService;

/**
 * When a network comes up, stored records are uploaded and the daily active upload is made
 * (SurvivalService sends it at most once a day).
 */
final class NetworkListener implements NetworkMonitor.NetworkStateListener {
    final Context context;

    NetworkListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onNetworkChanged(boolean connected, int netType) {
    }

    @Override
    public void onNetworkDisconnected(boolean connected, int netType) {
    }

    @Override
    public void onNetworkConnected(boolean connected, int netType) {
        ReportUtils.reportIfNotManual(context, false);
        try {
            context.startService(new Intent(context, SurvivalService.class));
        } catch (Exception e) {
            ReportUtils.logDebug("QHStatAgent", "SurvivalService: " + e);
        }
    }
}
