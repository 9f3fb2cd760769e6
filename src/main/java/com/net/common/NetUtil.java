/*
 * Queries Android connectivity and telephony services for whether any network is up, whether Wi-Fi
 * is connected, a coarse numeric network class and the first IPv4 address. getNetworkType chains
 * the first two checks before reading the telephony type, and isCellularType accepts exactly the
 * values that the telephony branch returns.
 */
package com.net.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetUtil {

    public static boolean isNetworkConnected(Context context) {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE; a null manager or a null
        // info array both count as no network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        if (cm == null) {
            return false;
        } else {
            NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
            if (networkInfos != null) {
                NetworkInfo[] info = networkInfos;
                int length = networkInfos.length;

                // Returns true as soon as any network of any type reports connected, so an empty
                // array yields false.
                for (int i = 0; i < length; ++i) {
                    NetworkInfo element = info[i];
                    if (element.isConnected()) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService("connectivity");
        NetworkInfo info = null;

        try {
            // Type 1 is ConnectivityManager.TYPE_WIFI; any exception here, including one from a
            // null manager, is logged and leaves info null, so the method returns false.
            info = cm.getNetworkInfo(1);
        } catch (Exception e) {
            Logger.errorWithException("NetUtil", "get network info exception", e);
        }

        return info != null ? info.isConnected() : false;
    }

    /**
     * Checks run in order and the first match wins: null context gives 0, nothing connected gives
     * 99, Wi-Fi gives 1, then the telephony codes are mapped to 2, 3 or 4, with unlisted ones
     * giving 0; a phone on Wi-Fi with mobile data also up returns 1.
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return 0;
        } else if (!isNetworkConnected(context)) {
            return 99;
        } else if (isWifiConnected(context)) {
            return 1;
        } else {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService("phone");
            if (tm != null) {
                switch (tm.getNetworkType()) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 11:
                    case 16:
                        return 2;
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                        return 3;
                    case 13:
                        return 4;
                }
            }

            return 0;
        }
    }

    // Returns the first non-loopback IPv4 address found, or an empty string.
    public static String getLocalIp() {
        try {
            // Interfaces and addresses are scanned in the order the platform enumerates them, and
            // an interface's up or down state is not checked.
            Enumeration en = NetworkInterface.getNetworkInterfaces();

            while (en.hasMoreElements()) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                Enumeration addrs = intf.getInetAddresses();

                while (addrs.hasMoreElements()) {
                    InetAddress address = (InetAddress) addrs.nextElement();
                    if (!address.isLoopbackAddress() && !(address instanceof Inet6Address)) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logger.errorWithException("NetUtil", "get IP exception", e);
        }

        return "";
    }

    /**
     * True only for 2, 3 and 4, the values getNetworkType returns from its telephony switch; 0, 1
     * and 99 are false.
     */
    public static boolean isCellularType(int networkType) {
        return networkType == 2 || networkType == 3 || networkType == 4;
    }
}
