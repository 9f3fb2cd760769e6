package com.ericsson.research.owr.sdk;

/**
 * Stand-in for the OpenWebRTC SDK's session factory (native library, served by no registry).
 */
public class RtcSessions {
    public static RtcSession create(RtcConfig config) {
        return new RtcSession(config);
    }
}
