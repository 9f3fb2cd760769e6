/*
 * Static logging facade: the three level methods and the exception variant all funnel into write
 * with a one-letter level (D, E or W), and the exception path first appends a rendered stack trace
 * to the message. Callers pass their own tag on every call.
 */
package com.net.common;

public class Logger {
    private static String tagPrefix = "PersistConn.";
    private static String tag = "PersistConn";
    private static final Object lock = new Object();

    public static void debug(String tag, String message) {
        write(tag, message, "D");
    }

    public static void error(String tag, String message) {
        write(tag, message, "E");
    }

    public static void warn(String tag, String message) {
        write(tag, message, "W");
    }

    public static void errorWithException(String tag, String message, Exception e) {
        writeWithException(tag, message, "E", e);
    }

    // Output is disabled; messages are discarded.
    private static void write(String sub_tag, String message, String level) {
    }


    private static void writeWithException(String tag, String message, String level, Exception e) {
        write(tag, message + "\n" + stackTraceToString(e), level);
    }

    /**
     * Renders only the stack frames, one per line with a trailing newline; the exception's type
     * and message are not included, and a null frame array yields "".
     */
    private static String stackTraceToString(Exception e) {
        StackTraceElement[] eles = e.getStackTrace();
        if (eles != null) {
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement ele : eles) {
                sb.append(ele.toString());
                sb.append("\n");
            }
            return sb.toString();
        }
        return "";
    }

}
