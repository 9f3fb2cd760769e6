package com.ericsson.research.owr;

/**
 * Stand-in for OpenWebRTC's data channel states (native library, served by no registry).
 */
public enum DataChannelReadyState {
    CONNECTING, OPEN, CLOSING, CLOSED
}
