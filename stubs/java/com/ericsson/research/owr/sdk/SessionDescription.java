package com.ericsson.research.owr.sdk;

/**
 * Stand-in for the OpenWebRTC SDK's session description (native library, served by no registry).
 */
public class SessionDescription {
    public enum Type {
        OFFER, ANSWER
    }

    final Type type;
    final String sdp;

    SessionDescription(Type type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
