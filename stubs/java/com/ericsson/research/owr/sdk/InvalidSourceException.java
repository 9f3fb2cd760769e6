package com.ericsson.research.owr.sdk;

/**
 * Stand-in for the OpenWebRTC SDK's exception thrown when a media source is not valid (native library, served by no
 * registry).
 */
public class InvalidSourceException extends Exception {
}
