package com.ericsson.research.owr;

/**
 * Stand-in for OpenWebRTC's audio renderer (native library, served by no registry). No audio is
 * carried on this host, so there is nothing to play or mute.
 */
public class AudioRenderer {
    public void setDisabled(boolean disabled) {
    }

    public void setSource(MediaSource source) {
    }
}
