package app.device;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.config.RuntimeConfig;

/**
 * The steps of the workspace init (WorkerThread kind 0): the app's base folder, ma.conf and the
 * fingerprint file copied from the assets, the SN, and the modes that let the shell side read them.
 */
public class WorkSpaceInit {

    /** The asset copied to RuntimeConfig.confPath. */
    public static final String CONFIG_ASSET = "ma.conf";
    /** The asset copied to baseDir/fingerprint.properties. */
    public static final String FINGERPRINT_ASSET = "fingerprint.properties";

    /** Held for the whole init, so two inits run one after the other. */
    public static final Object sentinel = new Object();

    public final int kind;
    /** The MaApplication. */
    public Object app;

    public WorkSpaceInit(int kind) {
        this.kind = kind;
    }

    public static void ensureWorkDir() {
        File dir = new File(RuntimeConfig.path(RuntimeConfig.baseDir));
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("InitWorkSpace", "create " + dir + " failed.");
        }
        chmodFile(dir);
    }

    /** Copies the ma.conf template over RuntimeConfig.confPath. */
    public void copyConfigFile(AssetManager assets) {
        copyAsset(assets, CONFIG_ASSET, RuntimeConfig.confPath);
    }

    public void copyFingerprintFile(AssetManager assets) {
        copyAsset(assets, FINGERPRINT_ASSET, RuntimeConfig.baseDir + File.separator + FINGERPRINT_ASSET);
    }

    private static void copyAsset(AssetManager assets, String name, String devicePath) {
        File target = new File(RuntimeConfig.path(devicePath));
        try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            chmodFile(target);
        } catch (IOException e) {
            Log.e("InitWorkSpace", "copy asset " + name + " to " + devicePath + ":", e);
        }
    }

    /** Keeps the SN in ma.conf; an empty SN keeps nothing. */
    public static void saveMobileId(String sn) {
        if (sn != null && !sn.isEmpty()) {
            PhoneUtils.saveProperty("InitWorkSpace", RuntimeConfig.confPath, "SN", sn);
        }
    }

    /** Readable, writable and (for folders) searchable by everyone, so the shell side can use it. */
    public static void chmodFile(File file) {
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
    }

    public void chmodWorkDirContents() {
        File[] files = new File(RuntimeConfig.path(RuntimeConfig.baseDir)).listFiles();
        if (files != null) {
            for (File file : files) {
                chmodFile(file);
            }
        }
    }
}
