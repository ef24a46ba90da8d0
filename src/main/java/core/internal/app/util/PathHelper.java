package core.internal.app.util;

import android.os.Build;

import app.config.RuntimeConfig;

/**
 * The per-device screen configuration file: its folder (basePath) and its name, made of the
 * device's maker and model, as "maker.model.fb.conf".
 */
public final class PathHelper {
    public static String basePath = RuntimeConfig.path("/data/data/com.lornevan.totalcontrol/fbconf/");

    public final String getFileName() {
        return (Build.MANUFACTURER + "." + Build.MODEL).toLowerCase().replace(' ', '_') + ".fb.conf";
    }
}
