/*
 * Static helpers that read a manifest meta-data value as text and convert between big-endian byte
 * arrays and short, int and long values.
 */
package com.net.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils2 {
    public static String getMetaData(Context context, String key) {
        String value = "";
        try {
            // Flag 128 is PackageManager.GET_META_DATA, without which metaData is not filled in; a
            // missing key, a null value or any exception yields "".
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            if (ai != null && ai.metaData != null) {
                Object tmp = ai.metaData.get(key);
                value = tmp == null ? "" : tmp.toString();
            }
        } catch (Exception e) {
        }
        return value;
    }


    /**
     * Reads two bytes starting at offset, so offset must leave room for both; for example {0x01,
     * 0x02} at offset 0 gives 258, and {0xFF, 0xFF} gives -1 because the result is signed.
     */
    public static short readShort(byte[] bytes, int offset) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(bytes[offset]);
        bb.put(bytes[offset + 1]);
        return bb.getShort(0);
    }


    public static long readLong(byte[] bytes, int offset) {// big endian
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(bytes[offset]);
        bb.put(bytes[offset + 1]);
        bb.put(bytes[offset + 2]);
        bb.put(bytes[offset + 3]);
        bb.put(bytes[offset + 4]);
        bb.put(bytes[offset + 5]);
        bb.put(bytes[offset + 6]);
        bb.put(bytes[offset + 7]);
        return bb.getLong(0);
    }

    public static int readInt(byte[] bytes, int offset) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(bytes[offset]);
        bb.put(bytes[offset + 1]);
        bb.put(bytes[offset + 2]);
        bb.put(bytes[offset + 3]);
        return bb.getInt(0);
    }


    public static byte[] shortToBytes(short i) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort(i);
        bb.flip();
        return bb.array();
    }


    /**
     * Most significant byte first, so 258 becomes {0, 0, 1, 2}; flip does not change what array
     * returns.
     */
    public static byte[] intToBytes(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(value);
        bb.flip();
        return bb.array();
    }
}
