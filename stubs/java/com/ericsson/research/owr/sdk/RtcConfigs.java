package com.ericsson.research.owr.sdk;

import java.util.List;

/**
 * Stand-in for the OpenWebRTC SDK's configuration factory (native library, served by no registry).
 */
public class RtcConfigs {
    public static RtcConfig defaultConfig(List<RtcConfig.HelperServer> helperServers, boolean initiator) {
        return new RtcConfig(helperServers, initiator);
    }
}
