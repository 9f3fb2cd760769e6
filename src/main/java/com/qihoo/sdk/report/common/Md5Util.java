package com.qihoo.sdk.report.common;

import java.security.MessageDigest;

public class Md5Util {
    /**
     * Lowercase hex MD5 of the text's UTF-8 bytes; null hashes as the text "null", and "" is
     * returned if MD5 is unavailable.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
