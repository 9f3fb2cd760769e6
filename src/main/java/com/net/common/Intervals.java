/*
 * Static tables of non-decreasing delay values, plus a mutable prefix string, shared by whatever
 * code reads them.
 */
package com.net.common;

public class Intervals {
    public static String prefix = "";
    /**
     * Twenty entries that never decrease, from 1000 up to 300000.
     */
    public static final long[] shortDelays = new long[]{1000, 2000, 3000, 4000, 5000, 5000, 5000, 10000, 10000, 10000, 15000, 15000, 30000, 30000, 60000, 60000, 60000, 180000, 240000, 300000};
    public static final long[] longDelays = new long[]{120000, 120000, 120000, 300000, 300000, 300000, 600000, 600000, 600000, 900000, 900000, 1800000, 3600000};
}
