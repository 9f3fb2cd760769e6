package com.ericsson.research.owr.sdk;

import com.ericsson.research.owr.MediaSource;

/**
 * Stand-in for the OpenWebRTC SDK's media source listener (native library, served by no registry).
 */
public interface MediaSourceListener {
    void setMediaSource(MediaSource mediaSource);
}
