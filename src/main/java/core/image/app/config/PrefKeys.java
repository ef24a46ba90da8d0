package core.image.app.config;

import app.config.RuntimeConfig;

/** Fixed locations; LIB_DIR is the app's private folder that JniUtil copies native libraries into. */
public final class PrefKeys {
    public static final String LIB_DIR = RuntimeConfig.path("/data/data/com.lornevan.totalcontrol");
}
