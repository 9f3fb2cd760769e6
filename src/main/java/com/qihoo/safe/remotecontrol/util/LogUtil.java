/*
 * Thin wrapper over android.util.Log. Errors, plain warnings and errors with a throwable are
 * always written. Debug, info, verbose and warnings with a throwable are gated by isDebugLogging,
 * which returns false, so they are dropped. The f variants format with String.format before
 * delegating.
 */
package com.qihoo.safe.remotecontrol.util;

import android.util.Log;

public class LogUtil {

    /**
     * Single switch for the gated levels; while it returns false, none of them reach the log.
     */
    private static boolean isDebugLogging() {
        return false;
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        if (isDebugLogging()) {
            Log.d(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (isDebugLogging()) {
            Log.i(tag, msg);
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (isDebugLogging()) {
            Log.v(tag, msg);
        }
    }

    public static void logErrorf(String tag, String format, Object ... args) {
        LogUtil.logError(tag, String.format(format, args));
    }

    public static void logWarningf(String tag, String format, Object ... args) {
        LogUtil.logWarning(tag, String.format(format, args));
    }

    /**
     * The string is still formatted even though logDebug then drops it.
     */
    public static void logDebugf(String tag, String format, Object ... args) {
        LogUtil.logDebug(tag, String.format(format, args));
    }

    public static void logInfof(String tag, String format, Object ... args) {
        LogUtil.logInfo(tag, String.format(format, args));
    }

    public static void logDebugWithThrowable(String tag, String msg, Throwable e) {
        if (isDebugLogging()) {
            Log.d(tag, msg, e);
        }
    }

    public static void logWarningWithThrowable(String tag, String msg, Throwable e) {
        if (isDebugLogging()) {
            Log.w(tag, msg, e);
        }
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
