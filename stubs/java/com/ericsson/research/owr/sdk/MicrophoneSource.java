package com.ericsson.research.owr.sdk;

import com.ericsson.research.owr.MediaSource;

/**
 * Stand-in for the OpenWebRTC SDK's microphone source provider (native library, served by no
 * registry). Capture is not carried on this host: every listener gets the one local source.
 */
public class MicrophoneSource implements MediaSourceProvider {
    private static MicrophoneSource instance;
    private final MediaSource source = new MediaSource();

    public static synchronized MicrophoneSource getInstance() {
        if (instance == null) {
            instance = new MicrophoneSource();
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
