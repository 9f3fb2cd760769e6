package com.ericsson.research.owr.sdk;

import com.ericsson.research.owr.MediaSource;

/**
 * Stand-in for the OpenWebRTC SDK's camera source provider (native library, served by no
 * registry). Capture is not carried on this host: every listener gets the one local source.
 */
public class CameraSource implements MediaSourceProvider {
    private static CameraSource instance;
    private final MediaSource source = new MediaSource();

    public static synchronized CameraSource getInstance() {
        if (instance == null) {
            instance = new CameraSource();
        }
        return instance;
    }

    @Override
    public void addMediaSourceListener(MediaSourceListener listener) {
        listener.setMediaSource(source);
    }

    @Override
    public boolean valid() {
        return true;
    }
}
