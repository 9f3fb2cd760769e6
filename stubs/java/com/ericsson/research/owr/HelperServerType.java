package com.ericsson.research.owr;

/**
 * Stand-in for OpenWebRTC's ICE helper server kinds (native library, served by no registry).
 */
public enum HelperServerType {
    STUN, TURN_UDP, TURN_TCP, TURN_TLS
}
