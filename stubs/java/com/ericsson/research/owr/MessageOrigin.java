package com.ericsson.research.owr;

/**
 * Stand-in for OpenWebRTC's marker of objects that send bus messages (native library, served by
 * no registry).
 */
public interface MessageOrigin {
}
