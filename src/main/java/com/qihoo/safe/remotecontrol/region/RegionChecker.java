/*
 * Decides from the device locale whether the app treats the user as overseas.
 */
package com.qihoo.safe.remotecontrol.region;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class RegionChecker {
    private static boolean isOverseasBuild() {
        return true;
    }


    public static boolean isOverseas(Context context) {
        if (!isOverseasBuild()) {
            return true;
        }
        Configuration configuration = context.getResources().getConfiguration();

        // Only a locale equal to Locale.CHINA yields false; zh_TW or en_US, for example, yields
        // true.
        return !Locale.CHINA.equals(configuration.locale);
    }

}
