/*
 * Stops the owning service when the upload timer stops, unless the service is already being
 * destroyed.
 */
package com.qihoo.sdk.report.network;

import com.qihoo.sdk.report.timer.UploadTimer.TimerListener;

class ServiceStopListener implements TimerListener {
    final NetworkService service;

    ServiceStopListener(NetworkService networkService) {
        this.service = networkService;
    }

    @Override
    public void onStop() {
        if (!service.destroyed)
            service.stopSelf();
    }
}
