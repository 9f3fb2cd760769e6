/*
 * Stops the upload timer about one second after running unless the "enableBackgroundUpload"
 * preference is nonzero; interruption and other errors are ignored.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.PreferenceHelper;

class BackgroundStopTask implements Runnable {
    final TimerNetworkListener listener;

    BackgroundStopTask(TimerNetworkListener networkListener) {
        listener = networkListener;
    }

    @Override
    public void run() {
        try {
            if (PreferenceHelper.getLong(listener.timer.appContext, "enableBackgroundUpload", 0) == 0) {
                Thread.sleep(1000);
                listener.timer.stop();
            }
        } catch (Exception e) {
        }
    }
}
