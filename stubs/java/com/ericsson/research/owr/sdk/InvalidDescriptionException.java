package com.ericsson.research.owr.sdk;

/**
 * Stand-in for the OpenWebRTC SDK's exception thrown when a session description cannot be read (native library, served by no
 * registry).
 */
public class InvalidDescriptionException extends Exception {
}
