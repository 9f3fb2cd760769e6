/*
 * Stores and reads long and String preference values by passing them to PreferenceStore, always
 * with the application context rather than the caller's context. The InFile/FromFile variants take
 * a file name first and route to PreferenceStore's file-specific calls; the rest use its default
 * store. Long values and defaults are boxed with Long.valueOf so the generic store receives a
 * Long, and the result is unboxed on return.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;

public class PreferenceHelper {
	public static void putLong(Context context, String key, long value) {
		PreferenceStore.put(context.getApplicationContext(), key,
				Long.valueOf(value));
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return PreferenceStore.get(context.getApplicationContext(),
				key, Long.valueOf(defaultValue));
	}

	public static void putLongInFile(String fileName, Context context,
			String key, long value) {
		PreferenceStore.putInFile(fileName, context.getApplicationContext(),
				key, Long.valueOf(value));
	}

	public static long getLongFromFile(String fileName, Context context,
			String key, long defaultValue) {
		return PreferenceStore.getFromFile(fileName,
				context.getApplicationContext(), key,
				Long.valueOf(defaultValue));
	}

	public static void putString(Context context, String key, String value) {
		PreferenceStore.put(context.getApplicationContext(), key, value);
	}

	/**
	 * defaultValue may be null, which lets callers such as ReportUtils.getChannel tell a missing
	 * key apart from a stored value.
	 */
	public static String getString(Context context, String key,
			String defaultValue) {
		return PreferenceStore.get(context.getApplicationContext(),
				key, defaultValue);
	}

	public static void putStringInFile(String fileName, Context context,
			String key, String value) {
		PreferenceStore.putInFile(fileName, context.getApplicationContext(),
				key, value);
	}

	public static String getStringFromFile(String fileName, Context context,
			String key, String defaultValue) {
		return PreferenceStore.getFromFile(fileName,
				context.getApplicationContext(), key, defaultValue);
	}

	/**
	 * Removes the key from the default store only; file-specific stores are left unchanged.
	 */
	public static void removeKey(Context context, String key) {
		PreferenceStore.remove(context.getApplicationContext(), key);
	}
}
