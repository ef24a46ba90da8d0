package com.lornevan.uiautomator.bootstrap;

import android.util.Log;

/**
 * The bootstrap's log, under one tag.
 */
public class Logger {

    private static final String TAG = "UiAutomatorBootstrap";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
