package com.ericsson.research.owr;

/**
 * Stand-in for OpenWebRTC's ICE connection states (native library, served by no registry).
 */
public enum IceState {
    DISCONNECTED, GATHERING, CONNECTING, CONNECTED, READY, FAILED
}
