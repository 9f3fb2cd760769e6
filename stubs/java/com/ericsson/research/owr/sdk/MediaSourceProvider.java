package com.ericsson.research.owr.sdk;

/**
 * Stand-in for the OpenWebRTC SDK's media source provider (native library, served by no registry).
 */
public interface MediaSourceProvider {
    void addMediaSourceListener(MediaSourceListener listener);

    boolean valid();
}
