package com.ericsson.research.owr.sdk;

import android.util.Log;

/**
 * Stand-in for the OpenWebRTC SDK's log helper (native library, served by no registry).
 */
public class LOG {
    public static void I(String tag, String message) {
        Log.i(tag, message);
    }

    public static void D(String tag, String message) {
        Log.d(tag, message);
    }

    public static void W(String tag, String message) {
        Log.w(tag, message);
    }
}
