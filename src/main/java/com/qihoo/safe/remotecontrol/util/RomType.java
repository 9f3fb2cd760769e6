/*
 * Sorts the device into one of the int constants below. It looks first at the version name that
 * FloatWindowPermissionUtil reports, then at the manufacturer and brand strings. The tests run in
 * the order written, the first match wins, and OTHER is returned when none matches.
 */
package com.qihoo.safe.remotecontrol.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Tells the vendor ROMs that keep the floating-window permission in their own settings apart.
 */
public class RomType {
    public static final int OTHER = 0;
    public static final int QIKU = 1;
    public static final int MIUI = 2;
    public static final int MIUI_V7 = 3;
    public static final int MIUI_V8 = 4;
    public static final int MEIZU = 5;
    public static final int HUAWEI = 6;
    public static final int HTCCN = 7;

    public static int getRomType(Context context) {
        // A version of exactly V7 or V8, in any case, gets its own constant; any other value
        // starting with V gets the general one; null falls through to the maker tests.
        String miui = FloatWindowPermissionUtil.getMiuiVersionName();
        if ("V7".equalsIgnoreCase(miui)) {
            return MIUI_V7;
        } else if ("V8".equalsIgnoreCase(miui)) {
            return MIUI_V8;
        } else if (miui != null && miui.toUpperCase(Locale.US).startsWith("V")) {
            return MIUI;
        }
        // Manufacturer and brand are joined and lowercased, so a match in either one counts, even
        // if only the brand carries the word.
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        if (maker.contains("qiku") || maker.contains("360")) {
            return QIKU;
        } else if (maker.contains("meizu")) {
            return MEIZU;
        } else if (maker.contains("huawei") || maker.contains("honor")) {
            return HUAWEI;
        } else if (maker.contains("htc") && "CN".equals(context.getResources().getConfiguration().locale.getCountry())) {
            return HTCCN;
        }
        return OTHER;
    }
}
