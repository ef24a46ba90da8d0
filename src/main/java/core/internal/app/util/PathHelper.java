package core.internal.app.util;

import app.config.RuntimeConfig;

import com.lornevan.totalcontrol.conf.ConfFile;
import com.lornevan.totalcontrol.util.ConfigNameProvider;

/**
 * The per-device screen configuration file: its folder (basePath) and its name, the ones the
 * config tools save it under.
 */
public final class PathHelper {
    public static String basePath = RuntimeConfig.path(ConfFile.DIR);

    public final String getFileName() {
        return new ConfigNameProvider().getFileName();
    }
}
