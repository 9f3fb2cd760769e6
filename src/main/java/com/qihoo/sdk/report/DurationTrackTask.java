/*
 * Runnable that writes the activity-duration-tracking switch to the "activityDurationTrack"
 * preference off the caller's thread; StatAgent.init reads that key back on the next start.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.PreferenceStore;

final class DurationTrackTask implements Runnable {
    final Context context;
    final boolean enabled;

    DurationTrackTask(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }


    @Override
    public void run() {
        PreferenceStore.setPreference(context, "activityDurationTrack", enabled);
    }
}
