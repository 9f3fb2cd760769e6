/*
 * Builds a device id from an imei part, the ANDROID_ID setting and the ro.serialno system
 * property. The three are joined and hashed with MD5 into lowercase hex. The result is cached in a
 * static field for later calls. Because the imei part is a fixed constant, the id varies only with
 * the android id and the serial.
 */
package com.net.common;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generate a unique id used to identify a device
 *
 */
public class DeviceIdUtil {
    /**
     * Only a non-empty hash counts as cached, so an empty result from a failed md5 is recomputed
     * on the next call.
     */
    private static String cachedDeviceId;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Return the string representing a unique device id for push service
     */
    public static String getDeviceId(Context context) {
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            return cachedDeviceId;
        }
        String imei = getImei(context);
        ContentResolver cr = context.getContentResolver();
        // Used only when the content resolver is null. If Settings returns null instead, string
        // concatenation below inserts the text "null".
        String androidId = "ACME_DEFAULT_ANDROID_ID";
        if (cr != null) {
            androidId = Settings.System.getString(cr, Settings.System.ANDROID_ID);
        }
        // serial number read from the system properties
        String serial = getSerialNumber();
        // The parts are joined with no separator, so the boundary between android id and serial is
        // not kept in the hash input.
        cachedDeviceId = md5(imei + androidId + serial);
        return cachedDeviceId;
    }

    /**
     * Return a fixed value used in place of the imei.
     */
    private static String getImei(Context context) {
        return "ACME_DEFAULT_IMEI_PUSH";
    }

    /**
     * Hash a string using MD5.
     */
    private static String md5(String s) {
        String digest = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text could hash differently
            // under another default.
            digester.update(s.getBytes());
            byte[] messageDigest = digester.digest();
            digest = bytesToHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
        }
        return digest;
    }

    private static String bytesToHex(byte[] bytes) {
        // Two hex characters per byte, so MD5's 16-byte digest gives a 32-character string.
        char[] chars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking maps negative bytes to 0..255. For example, byte -1 gives v = 255, so both
            // nibbles are 15 and the output is "ff".
            int v = bytes[j] & 0xFF;
            chars[j * 2] = HEX_DIGITS[v >>> 4];
            chars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    private static String getSerialNumber() {
        String serial = null;
        try {
            // Looked up by reflection. Any exception leaves serial null, which is turned into an
            // empty string below.
            Class<?> c = Class.forName("android.os.SystemProperties");
            if (c != null) {
                Method get = c.getMethod("get", String.class, String.class);
                if (get != null) {
                    // SystemProperties.get is static, so the receiver passed to invoke is ignored.
                    // The empty string is the default when the property is unset.
                    serial = (String) get.invoke(c, "ro.serialno", "");
                }
            }
        } catch (Exception ignored) {
        }
        if (null == serial) {
            serial = "";
        }
        return serial;
    }

}
