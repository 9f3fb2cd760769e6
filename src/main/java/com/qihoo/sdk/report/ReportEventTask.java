package com.qihoo.sdk.report;

import android.content.Context;

/**
 * Runs on the worker; a failure is dropped so that reporting an error cannot raise another.
 */
final class ReportEventTask implements Runnable {
    final Context context;
    final String event;
    final String label;

    ReportEventTask(Context context, String event, String label) {
        this.context = context;
        this.event = event;
        this.label = label;
    }

    @Override
    public void run() {
        try {
            StatAgent.sendEvent(context, event, label);
        } catch (Exception e) {
            if (StatAgent.isDebug()) {
                e.printStackTrace();
            }
        }
    }
}
