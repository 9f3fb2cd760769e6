package com.ericsson.research.owr.sdk;

/**
 * Stand-in for the OpenWebRTC SDK's ICE candidate (native library, served by no registry).
 */
public class RtcCandidate {
    public enum CandidateType {
        HOST, SERVER_REFLEXIVE, PEER_REFLEXIVE, RELAY
    }

    final CandidateType type;
    final String address;
    final int port;

    RtcCandidate(CandidateType type, String address, int port) {
        this.type = type;
        this.address = address;
        this.port = port;
    }

    public CandidateType getType() {
        return type;
    }
}
