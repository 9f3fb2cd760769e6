package com.ericsson.research.owr.sdk;

import com.ericsson.research.owr.HelperServerType;

import java.util.List;

/**
 * Stand-in for the OpenWebRTC SDK's session configuration (native library, served by no
 * registry): the ICE helper servers and whether this side sends the offer.
 */
public class RtcConfig {
    public static class HelperServer {
        final HelperServerType type;
        final String address;
        final int port;

        public HelperServer(HelperServerType type, String address, int port, String username, String password) {
            this.type = type;
            this.address = address;
            this.port = port;
        }
    }

    final List<HelperServer> helperServers;
    final boolean initiator;

    RtcConfig(List<HelperServer> helperServers, boolean initiator) {
        this.helperServers = helperServers;
        this.initiator = initiator;
    }
}
