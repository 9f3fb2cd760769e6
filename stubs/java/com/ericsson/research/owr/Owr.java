package com.ericsson.research.owr;

/**
 * Stand-in for OpenWebRTC's library entry (native library, served by no registry): there is no
 * native main loop to start on this host.
 */
public class Owr {
    public static void init() {
    }

    public static void runInBackground() {
    }
}
