/*
 * Static pass-throughs to android.util.Log at debug, info and error levels; each method forwards
 * its tag, message and throwable unchanged.
 */
package com.daldaro.smartaccess.helper;

/**
 * The app's logging, written through android.util.Log.
 */
public abstract class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
