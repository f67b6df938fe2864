/*
 * Wraps android.util.Log behind a fixed threshold: VERBOSE in debug builds and INFO otherwise. The
 * writing methods don't check the threshold themselves, so callers guard each call with v(), d(),
 * i() or w(), as in "if (Log.v()) Log.v(tag, msg)".
 */
package com.fenbelio.adwell.util;

import com.fenbelio.adwell.BuildConfig;

/**
 * Logging front end. The boolean checks let callers skip building messages that would not be
 * logged: verbose and debug output is on in debug builds only.
 */
public class Log {

    private static final int LEVEL = BuildConfig.DEBUG ? android.util.Log.VERBOSE : android.util.Log.INFO;

    public static boolean isLoggable(int level) {
        // The platform constants are VERBOSE 2, DEBUG 3, INFO 4 and WARN 5. In a release build d()
        // is 3 >= 4, which is false, while i() and w() stay true.
        return level >= LEVEL;
    }

    public static boolean v() {
        return isLoggable(android.util.Log.VERBOSE);
    }

    public static boolean d() {
        return isLoggable(android.util.Log.DEBUG);
    }

    public static boolean i() {
        return isLoggable(android.util.Log.INFO);
    }

    public static boolean w() {
        return isLoggable(android.util.Log.WARN);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
