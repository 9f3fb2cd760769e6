/*
 * Runnable that the scheduler runs at a fixed rate, passing each tick to UploadTimer.onTick.
 */
package com.qihoo.sdk.report.timer;

class TimerTickTask implements Runnable {
    final UploadTimer timer;

    TimerTickTask(UploadTimer uploadTimer) {
        this.timer = uploadTimer;
    }

    @Override
    public void run() {
        timer.onTick();
    }
}
