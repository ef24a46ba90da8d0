package core.base.app.util;

import android.content.Context;

import java.io.File;

import core.internal.app.util.PathHelper;

/**
 * The device config of the "USB connected" page: init makes the folder (PathHelper.basePath) that
 * the device config tools write this device's config into and that the menu's restore clears.
 */
public final class ConfigHelper {
    public static void init(Context context) {
        new File(PathHelper.basePath).mkdirs();
    }
}
