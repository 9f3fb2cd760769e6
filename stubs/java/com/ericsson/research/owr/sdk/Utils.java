package com.ericsson.research.owr.sdk;

import java.security.SecureRandom;

/**
 * Stand-in for the OpenWebRTC SDK's utilities (native library, served by no registry), with the
 * capture size and bit rates the app locks for the next session (read by the native encoder, which
 * this host lacks).
 */
public class Utils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static int lockWidth;
    public static int lockHeight;
    public static int audioBitRate;
    public static int videoBitRate;

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
