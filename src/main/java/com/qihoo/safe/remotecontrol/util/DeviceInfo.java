/*
 * Static helpers that gather device facts as plain values: the telephony id, an id delegated to
 * AudioStatus, the OS release and API level, total RAM in MB from /proc/meminfo, the last known
 * coordinates and the default locale. The methods share no state and can be called in any order.
 * The memory and location readers catch failures and return 0 or "unknown" instead of throwing.
 */
package com.qihoo.safe.remotecontrol.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {

    /**
     * @return device id, or null when the platform refuses it (no READ_PHONE_STATE, Android 10+)
     */
    public static String getDeviceId2(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Delegates entirely to AudioStatus; nothing here checks or changes its value.
     */
    public static String getUniqueId() {
        return AudioStatus.getUniqueId();
    }

    public static String getAndroidVersion() {
        // Example: release "10" with API 29 gives "Android 10(29)".
        return String.format(Locale.getDefault(), "Android %s(%d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * Returns total RAM in whole megabytes, or 0 if the file can't be read or parsed.
     */
    public static long getTotalMemory() {
        String str1 = "/proc/meminfo";// 系统内存信息文件
        String str2;
        long initial_memory = 0;
        double tempInitial = 0.0;
        double tempThree = 0;
        RandomAccessFile localFileReader = null;

        try {
            localFileReader = new RandomAccessFile(str1, "r");

            str2 = localFileReader.readLine();// 读取meminfo第一行，系统总内存大小

            // Keeps the last run of digits on the line, so "MemTotal: 3809876 kB" yields
            // "3809876"; a null line or one without digits makes the matcher or the parse throw,
            // and the result stays 0.
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(str2);
            String result = "";
            while (m.find()) {
                result = m.group(1);
            }

            localFileReader.close();

            tempInitial = Double.parseDouble(result);

            // Example: 3809876 / 1024 = 3720.58, which the cast below truncates to 3720.
            tempThree = tempInitial / 1024;// KB 转换为 MB

            initial_memory = (long)tempThree;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the reader on the paths where an exception skipped the close inside the try.
            if (localFileReader != null) {
                try {
                    localFileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return initial_memory;
    }

    /**
     * Returns "latitude,longitude" with six decimals from the last known fix, formatted with a
     * dot as the decimal separator.
     */
    public static String getLocation(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.NO_REQUIREMENT); // 不要求精度
            // Only enabled providers are considered; if none is enabled, provider is null and the
            // lookup below throws, which the catch turns into "unknown".
            String provider = locationManager.getBestProvider(criteria, true);
            // Returns a cached fix without requesting a new one, so the value can be stale or
            // null; a missing location permission throws a SecurityException, which also ends in
            // "unknown".
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                return String.format(Locale.US, "%f,%f", latitude, longitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    public static String getLocale() {
        // Gives forms such as "en_US" or "zh_CN".
        return Locale.getDefault().toString();
    }
}
