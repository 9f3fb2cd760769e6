package com.ericsson.research.owr;

/**
 * Stand-in for OpenWebRTC's media source (native library, served by no registry). Media is not
 * carried on this host, so a source is only a handle passed between streams and renderers.
 */
public class MediaSource {
}
