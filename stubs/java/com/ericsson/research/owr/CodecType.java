package com.ericsson.research.owr;

/**
 * Stand-in for OpenWebRTC's codec enum (native library, served by no registry).
 */
public enum CodecType {
    NONE, PCMU, PCMA, OPUS, H264, VP8
}
