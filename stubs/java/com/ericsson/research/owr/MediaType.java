package com.ericsson.research.owr;

/**
 * Stand-in for OpenWebRTC's media kinds (native library, served by no registry).
 */
public enum MediaType {
    AUDIO, VIDEO
}
