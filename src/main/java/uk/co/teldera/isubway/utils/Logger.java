/*
 * Thin static wrappers over android.util.Log. The long names (debug, info, warn, error, verbose)
 * call Log directly, while log and the one-letter aliases forward to them, so each message goes
 * out under the caller's tag at the matching priority.
 */
package uk.co.teldera.isubway.utils;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Logs the current call stack at debug priority under the fixed tag "Logger"; the new
     * Throwable is never thrown and serves only to capture the stack at this point.
     */
    public static void trace() {
        Log.d("Logger", Log.getStackTraceString(new Throwable()));
    }
}
