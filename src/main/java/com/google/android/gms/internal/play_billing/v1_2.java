package com.google.android.gms.internal.play_billing;

import com.lornevan.uiautomator.bootstrap.Logger;

/** Debug logging switch of the script engine (getWindowSecuredDebug turns it on). */
public final class v1_2 {
    public static boolean a = false;

    public static void y(String tag, String message) {
        if (a) {
            Logger.debug(tag + ": " + message);
        }
    }

    public static void x(long value, String tag) {
        y(tag, Long.toString(value));
    }

    public static void x(boolean value, String tag) {
        y(tag, Boolean.toString(value));
    }

    /** Linear interpolation from start (amount 0) to stop (amount 1); RevealInfoEvaluator. */
    public static float w(float start, float stop, float amount) {
        return (1 - amount) * start + amount * stop;
    }
}
