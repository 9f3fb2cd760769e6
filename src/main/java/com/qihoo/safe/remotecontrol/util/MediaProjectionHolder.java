/*
 * Process-wide holder for one MediaProjection. One component stores it with setProjection. Another
 * either claims it with takeProjection, which hands it over and empties the slot, or has it
 * stopped and dropped with stopProjection. getInstance creates the singleton on its first call.
 */
package com.qihoo.safe.remotecontrol.util;

import android.annotation.TargetApi;
import android.media.projection.MediaProjection;
import android.os.Build;

public class MediaProjectionHolder {
    private MediaProjection projection;
    private static MediaProjectionHolder instance;

    public static MediaProjectionHolder getInstance() {
        if (instance == null) {
            instance = new MediaProjectionHolder();
        }
        return instance;
    }

    /**
     * Hands over ownership: a second call returns null until setProjection runs again, and
     * stopProjection no longer reaches a taken projection.
     */
    public MediaProjection takeProjection() {
        MediaProjection projection = this.projection;
        this.projection = null;
        return projection;
    }

    /**
     * Stops the held MediaProjection, if any, and releases it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopProjection() {
        if (this.projection != null) {

            this.projection.stop();
            this.projection = null;
        }
    }

    /**
     * Replaces any projection still held without stopping it.
     */
    public void setProjection(MediaProjection projection) {
        this.projection = projection;
    }
}
