/*
 * Static helpers for the reporting SDK. They cover permission and network-type checks, gzip plus
 * Base64 packing of payloads, manifest meta-data and app version lookups, hashed device
 * identifiers, location and CPU details, and starting or stopping NetworkService. Two pieces of
 * static state are shared: id_count, which feeds generateUniqueId, and appKey, which caches
 * DC_APPKEY. Most failures are caught and turned into "", 0 or null. When bit 2 of ReportSettings'
 * report flags is set, several catch blocks also send the stack trace as a "dcsdk" event through
 * StatAgent. For network type, getActiveNetworkType feeds toNetworkCategory, whose result
 * getTrafficByNetworkType uses to pick a ReportSettings traffic value.
 */
package com.qihoo.sdk.report.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qihoo.sdk.report.ManualModeConfig;
import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.model.LocationInfo;
import com.qihoo.sdk.report.network.NetworkService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@SuppressLint("SimpleDateFormat")
public class ReportUtils {
	/**
	 * Incremented on each generateUniqueId call, so IDs made in the same millisecond still get
	 * different suffixes.
	 */
	private static long id_count = 0;
	/**
	 * An empty string means not loaded yet; because getAppKey reloads while it is empty, a missing
	 * DC_APPKEY entry is looked up again on every call.
	 */
	private static String appKey = "";
	
	public static boolean hasPermission(Context context, String permission) {

		return (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Maps a few numeric operator codes to display names; any other code, and null, is returned
	 * unchanged.
	 */
	public static String getOperatorName(String operator) {
		if (operator != null) {
			switch (operator) {
				case "46001":
					operator = "中国联通";
					break;
				case "46000":
				case "46002":
				case "46007":
					operator = "中国移动";
					break;
				case "46003":
					operator = "中国电信";
					break;
			}
		}
		return operator;
	}

	
	/**
	 * Categories 1 (2G), 0 (unknown) and -1 (no connection) all fall to the default value.
	 * Example: a mobile type of 13 gives category 3, so get4GTraffic is used.
	 */
	public static long getTrafficByNetworkType(Context context, StatAgent.UploadLevel level) {
		switch (getNetworkCategory(context)) {
		case 2: // 3G
			return ReportSettings.get3GTraffic(context, level);
		case 3: // 4G
			return ReportSettings.get4GTraffic(context, level);
		case -101: // wifi
			return ReportSettings.getWifiTraffic(context, level);
		default:
			return ReportSettings.getDefaultTraffic(context, level);
		}
	}

	/**
	 * Input is either a TelephonyManager network type or one of the sentinels from
	 * getActiveNetworkType, -101 for Wi-Fi and -1 for no connection; both sentinels pass through
	 * unchanged. Type 0 and unlisted codes give 0.
	 */
	private static int toNetworkCategory(int networkType) {
		switch (networkType) {
		case 1:
		case 2:
		case 4:
		case 7:
		case 11:
			return 1; // 2G
		case 3:
		case 5:
		case 6:
		case 8:
		case 9:
		case 10:
		case 12:
		case 14:
		case 15:
			return 2; // 3G
		case 13:
			return 3; // 4G
		case -101:
			return -101; // WIFI
		case -1:
			return -1; // network error
		default:
			return 0; // unknown
		}
	}

	public static int getNetworkCategory(Context context) {
		return toNetworkCategory(getActiveNetworkType(context));
	}

	/**
	 * Returns -1 when there is no connected active network, -101 for Wi-Fi, and the
	 * TelephonyManager network type for mobile. Other connection types and any exception give 0.
	 */
	public static int getActiveNetworkType(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
				return -1; // network error
			}

			int type = networkInfo.getType();
			switch (type) {
				case ConnectivityManager.TYPE_WIFI:
					return -101;
				case ConnectivityManager.TYPE_MOBILE:
					TelephonyManager telephonyManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					return telephonyManager.getNetworkType();
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0; // unknown
	}





  // Gzip compress a string and encode in Base64
	public static String compressToBase64(String s) throws IOException {
		// NO_WRAP keeps the output on one line, and null or empty input yields "" because
		// gzipCompress returns no bytes for it.
		return new String(Base64.encode(gzipCompress(s), Base64.NO_WRAP), "UTF-8");
	}

  // Gzip compress a string
	public static byte[] gzipCompress(String s) throws IOException {
		if ((s != null) && (s.length() != 0)) { 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzipout = new GZIPOutputStream(baos);
			byte[] arrayOfByte = s.getBytes();
			gzipout.write(arrayOfByte);
			gzipout.finish();
			gzipout.close();
			byte[] arrayOfByte2 = baos.toByteArray();
			baos.close();
			return arrayOfByte2;
		} else {
			return new byte[0];
		}
	}

  // Decompress Base64 encoded string
	public static String decompressFromBase64(String s) {
		// Null or empty input is returned as it is, so null stays null.
		if ((s != null) && (s.length() != 0)) {
			
			// A length that is not a multiple of 4 is rejected before decoding, since padded
			// NO_WRAP Base64 always has such a length. For example, 10 characters leave remainder
			// 2, so the result is "".
			if (s.length() % 4 > 0) {
				if (isBitSet(ReportSettings.getReportFlags(ReportSettings.getContext()), 2)) {
					StatAgent.reportEvent(ReportSettings.getContext(), "Not a valid Base64 format\n" + s, "dcsdk");
				}
				
				return "";
			}
			
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(s.getBytes(), Base64.NO_WRAP));
				GZIPInputStream gzip = new GZIPInputStream(bais);
				byte[] buf = new byte[256];
				int rc;
				// Reads in 256-byte chunks until read returns -1 at the end of the gzip stream.
				while ((rc = gzip.read(buf)) >= 0) {
					baos.write(buf, 0, rc);
				}
				String ret = baos.toString();
				// Close failures are ignored because the result has already been built.
				try{
					gzip.close();
					bais.close();
					baos.close();
				} catch (Exception e) {
				}
				return ret;
			} catch (Exception e) {
				if (isBitSet(ReportSettings.getReportFlags(ReportSettings.getContext()), 2)) {
					StatAgent.reportEvent(ReportSettings.getContext(), getStackTraceString(e), "dcsdk");
				}
				e.printStackTrace();
				return "";
			}
			
		} else {
			return s;
		}
	}
  // Get the Traffic stats of this package
	public static HashMap getTrafficStats(Context context) {
		HashMap stats = new HashMap();
		long up = 0;
		long dn = 0;

		stats.put("up", up);
		stats.put("dn", dn);
		
		int uid = getAppUid(context);
		dn = TrafficStats.getUidRxBytes(uid);
			
		up = TrafficStats.getUidTxBytes(uid);

		stats.put("up", up);
		stats.put("dn", dn);
		
		
		return stats;
	}
	
	
	// Check if the network is currently available
	public static boolean isNetworkAvailable(Context context) {
		// Requires the INTERNET permission. It checks only isAvailable, not isConnected, so it can
		// return true in cases where getActiveNetworkType reports -1.
		Context appContext = context.getApplicationContext();
		if (!hasPermission(appContext, Manifest.permission.INTERNET)) {
			if (StatAgent.isDebug())
				Log.e(" lost  permission", "lost----> " + Manifest.permission.INTERNET);
			return false;
		}
		
		ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService("connectivity");
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if ((info != null) && (info.isAvailable())) {
			return true;
		}
		if (StatAgent.isDebug())
			Log.e("error", "Network error");
		return false;
	}
	
	/**
	 * A new SimpleDateFormat is made on each call, using the default time zone and locale.
	 */
	public static String getCurrentTime() {
		Date dt = new Date();
		SimpleDateFormat matter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = matter1.format(dt);
		return time;
	}

	/**
	 * Returns "" for a null context, a missing key, a null value, or any exception, including the
	 * case where the manifest has no meta-data and metaData is null. Values are converted with
	 * toString and trimmed, so numeric meta-data comes back as its decimal text.
	 */
	public static String getMetaData(Context context, String key) {
		if (context == null)
			return "";

		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai != null) {
				if (ai.metaData.containsKey(key)) {
					Object value = ai.metaData.get(key);
					if (value == null) {
						return "";
					}
					return value.toString().trim();
				}
			}
		} catch (Exception e) {
			if (StatAgent.isDebug()) {
				Log.e("QHStatAgent", "Could not read " + key
						+ " meta-data from AndroidManifest.xml.");
				e.printStackTrace();
			}
		}
		return "";
	}

	public static String getAppKey(Context context) {
		if (appKey.length() > 0)
			return appKey;

		appKey = getMetaData(context, "DC_APPKEY");
		return appKey;
	}

	/**
	 * A stored "channel" preference wins over DC_CHANNEL, even when it is an empty string; the
	 * null default marks a missing preference.
	 */
	public static String getChannel(Context context) {
		String channel = PreferenceHelper.getString(context, "channel", null);
		if (channel == null) {
			channel = getMetaData(context, "DC_CHANNEL");
		}
		return channel;
	}

	/**
	 * Expects the default Object.toString form "pkg.Class@hash"; for example,
	 * "com.example.MainActivity@1a2b" gives "MainActivity".
	 */
	public static String getContextClassName(Context context) {
		if (context == null)
			return "";

		String cName = context.toString();
		cName = cName.substring(cName.lastIndexOf(".") + 1, cName.indexOf("@"));
		return cName;
	}
	
	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getAppUid(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		int uid = 0;
		try {
			ai = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo;
			uid = ai.uid;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return uid;
	}

	/**
	 * Returns Build.VERSION.RELEASE only when READ_PHONE_STATE is granted, and null otherwise.
	 */
	public static String getOsVersion(Context context) {
		if (hasPhoneStatePermission(context)) {
			String strOsVersion = Build.VERSION.RELEASE;
			if (StatAgent.isDebug()){
				logDebug("android_osVersion", "OsVersion" + strOsVersion);
			}
			return strOsVersion;
		} else {
			if (StatAgent.isDebug()){
				Log.e("android_osVersion", "OsVersion get failed");
			}
			return null;
		}
	}

	public static String hashValue(String text) {
		return Md5Util.hash(text);
	}

	/**
	 * A value already stored through ReportSettings is reused, and sImei is then ignored.
	 * Otherwise an MD5 is taken of sImei, android_id and the serial concatenated; StringBuilder
	 * writes any null part as "null". The result is stored, and a copy goes into PreferenceStore
	 * under "M2_Info". Any exception yields "".
	 */
	public static String getHashedDeviceId(Context context, String sImei) {
		String sImei2 = "";
		try {
			sImei2 = ReportSettings.getStoredImei2(context);
			if (TextUtils.isEmpty(sImei2)) {
				String sAndroidId = Settings.System.getString(
						context.getContentResolver(), "android_id");
				String sSerialno = getSerialNo();
				sImei2 = Md5Util.hash(new StringBuilder().append(sImei)
						.append(sAndroidId).append(sSerialno).toString());
				String sImeiInfo = "sImei2=" + sImei2;
	
				logDebug("getIMEI2", sImeiInfo);
	
				ReportSettings.setStoredImei2(context, sImei2);
				PreferenceStore.put(context, "M2_Info", sImeiInfo);
			}
		} catch (Exception e) {
			if (StatAgent.isDebug())
				e.printStackTrace();
			sImei2 = "";
		}
		return sImei2;
	}

	/**
	 * A null device ID or a SecurityException becomes "", so a hash is still built from android_id
	 * and the serial. The raw device ID is never returned.
	 */
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService("phone");
		String sImei;
		try {
			sImei = tm.getDeviceId();
		} catch (SecurityException e) {
			sImei = null;
		}
		if (sImei == null) {
			sImei = "";
		}
		return getHashedDeviceId(context, sImei);
	}

	/**
	 * Splits the first line of /proc/cpuinfo on whitespace and joins the tokens from index 2 on.
	 * For example, "Processor : ARMv7 rev 0" gives "ARMv7 rev 0".
	 */
	public static String getCpuInfo() {
		String str1 = "/proc/cpuinfo";
		String str2 = "";
		String[] cpuInfo = { "", "" };
		String[] arrayOfString;
		FileReader fr = null;
		BufferedReader localBufferedReader = null;
		try {
			fr = new FileReader(str1);
			localBufferedReader = new BufferedReader(fr, 8192);
			str2 = localBufferedReader.readLine();
			arrayOfString = str2.split("\\s+");
			for (int i = 2; i < arrayOfString.length; i++) {
				cpuInfo[0] = (cpuInfo[0] + arrayOfString[i] + " ");
			}
			str2 = localBufferedReader.readLine();
			arrayOfString = str2.split("\\s+");
			cpuInfo[1] = (cpuInfo[1] + arrayOfString[2]);
			localBufferedReader.close();
		} catch (IOException e) {
			if (StatAgent.isDebug())
				e.printStackTrace();
		} finally {
			closeQuietly(localBufferedReader);
			closeQuietly(fr);
		}
		return cpuInfo[0].trim();
	}

	/**
	 * Calls android.os.SystemProperties.get(String) through reflection for "ro.serialno". The
	 * class object is passed as the receiver, which is ignored for a static method. Returns null
	 * on failure.
	 */
	private static String getSerialNo() {
		String serialnum = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", new Class[] { String.class });
			serialnum = (String) get.invoke(c, new Object[] { "ro.serialno" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serialnum;
	}

	// Generate an unique ID
	public static String generateUniqueId() {
		// The millisecond time and the counter are joined with no separator; for example, time
		// 1000 and count 3 give "10003".
		return String.valueOf(System.currentTimeMillis()) + String.valueOf(id_count++);
	}

	public static boolean hasPhoneStatePermission(Context context) {
		return context
				.getPackageManager()
				.checkPermission(Manifest.permission.READ_PHONE_STATE,
						context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	// 获取本地上传策略
	public static int getLocalReportPolicy(Context context) {
		// Reads a long from the file store with a default of 1 and narrows it to int.
		int policy = (int) PreferenceStore.getFromFile("QH_SDK_ReportPolicy", context, "local_report_policy", Long.valueOf(1L)).longValue();
		return policy;
	}


	/**
	 * Looks at every provider's last known location, so the last provider in the list that has a
	 * fix sets the coordinates. If none has a fix, or an exception such as a missing location
	 * permission occurs, the LocationInfo keeps its defaults.
	 */
	public static LocationInfo getLocationInfo(Context context, boolean mUseLocationService) {
		LocationInfo li = new LocationInfo();
		try {
			if (mUseLocationService) {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// 获取所有位置提供者的名字  
				List<String> list = locationManager.getAllProviders();
				for (String location : list) {
					Location bestLocation = locationManager.getLastKnownLocation(location);
					if (bestLocation != null) {
						li.latitude = bestLocation.getLatitude() + "";
						li.longitude = bestLocation.getLongitude() + "";
					} else {
						logDebug("QHStatAgent", "location is null");
					}
				}
			} else {
				logDebug("QHStatAgent", "mUseLocationService is false");
			}
		} catch (Exception e) {
			if (StatAgent.isDebug())
				e.printStackTrace();
		}
		return li;
	}


	/**
	 * Builds e.toString() followed by one "\n\t"-prefixed line per stack frame; cause chains are
	 * not included.
	 */
	public static String getStackTraceString(Exception e) 
	{
		if (e == null) {
			return "";
		}
		String logStr = e.toString(); 
		if (e.getStackTrace() != null) {
			StackTraceElement[] ste =e.getStackTrace();
			StackTraceElement[] arrayOfStackTraceElement1 = ste;
			int j = ste.length;

			for (int i = 0; i < j; i++) { 
				StackTraceElement ste1 = arrayOfStackTraceElement1[i];  
				logStr += "\n\t" + ste1.toString();
			}
		}

		return logStr;
	}

	//get AppName
	public static String getAppName(Context context){
		String appName="";
		try {
			PackageManager packageManager = context.getPackageManager();  
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			appName = (String) packageManager.getApplicationLabel(applicationInfo);
		} catch (Exception e) {
			if (StatAgent.isDebug())
				Log.e("AppName", "Exception", e);
		}
		return appName;
	}
	
	
	/**
	 * Returns "" for a null or empty versionName or on failure.
	 */
	public static String getVersionName(Context context){
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
			if (versionName != null && versionName.length() > 0) {
				return versionName;
			}
		} catch (Exception e) {
			if (StatAgent.isDebug())
				Log.e("VersionInfo", "Exception", e);
		}
		return "";
	}

	/**
	 * Returns 0 for a null context or on failure.
	 */
	public static int getVersionCode(Context context) {
		int verCode = 0;
		if (context != null) {
			try {
				verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (Exception e) {
				if (StatAgent.isDebug())
					Log.e("QHStatAgent", "Exception", e);
			}
		}
		return verCode;
	}

	public static void logDebug(String msg, String data) {
		if (StatAgent.isDebug()) {
			// Adds the prefix "QHStatAgent_" unless the tag already starts with "QHStatAgent"; for
			// example, "getIMEI2" becomes "QHStatAgent_getIMEI2".
			Log.d(!msg.startsWith("QHStatAgent") ? "QHStatAgent_" + msg : msg, data);
		}
	}
	
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
				
			}
		}
	}


	/**
	 * In manual mode nothing is sent. Otherwise init is passed on as the service's immediately
	 * flag, and exceptions are only reported under flag bit 2.
	 */
	public static void reportIfNotManual(Context context, boolean init) {
		try{
			if (ManualModeConfig.isManualModeEnabled(context)) {
				logDebug("isManualMode", "true");
				return;
			}
			logDebug("isManualMode", "false");
			startNetworkService(context, init);
		} catch (Exception e) {
			if (isBitSet(ReportSettings.getReportFlags(context), 2)) {
				StatAgent.reportEvent(context, getStackTraceString(e), "dcsdk");
			}
		}
	}

	/**
	 * 启动 NetworkService，immediately 为 true 时在 Intent 中附加 immediately 标记
	 */
	public static void startNetworkService(Context context, boolean immediately) {
		try{
			Intent intent = new Intent(context, NetworkService.class);
			// Passes the current debug state so the service can decide whether to log.
			intent.putExtra("EnableLogging", StatAgent.isDebug());
			if (immediately){
				intent.putExtra("immediately", true);
			}
			context.startService(intent);
		} catch (Exception e) {
			if (isBitSet(ReportSettings.getReportFlags(context), 2)) {
				StatAgent.reportEvent(context, getStackTraceString(e), "dcsdk");
			}
		}
	}
	
	/**
	 * 停止 NetworkService
	 */
	public static void stopNetworkService(Context context) {
		Intent intent = new Intent(context, NetworkService.class);
		context.stopService(intent);
	}

	/**
	 * Example: flags 4 (binary 100) with bit 2 gives 4 & 4 = 4 > 0, so the result is true. In this
	 * class, bit 2 gates reporting of caught exceptions as "dcsdk" events.
	 */
	public static boolean isBitSet(long flags, int bit)
	{
		return (bit <= 63) && ((1L << bit & flags) > 0L);
	}
}
