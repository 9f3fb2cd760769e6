/*
 * Runs one upload attempt on the timer's executor and records when the attempt started.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.network.ReportUploader;

class UploadTask implements Runnable {
    final UploadTimer timer;

    UploadTask(UploadTimer uploadTimer) {
        this.timer = uploadTimer;
    }

    @Override
    public void run() {
        ReportUtils.logDebug("Timer","upload");
        // Recorded before uploading, so scheduleTick measures the next first delay from this
        // attempt even when it fails.
        timer.lastUploadTime = System.currentTimeMillis();
        try {
            // The first attempt runs even without a network; after that an upload needs a
            // connection.
            if (ReportUtils.isNetworkAvailable(timer.appContext) || timer.firstUpload) {//首次强制尝试一次上报
                ReportUploader.upload();
            }
        } catch (java.lang.OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch (Exception ex) {
        }
        timer.firstUpload = false;//任何情况都会触发一次上报尝试
    }
}
