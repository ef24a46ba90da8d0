/*
 * Loads the native libraries this package depends on. When the class is first initialised, a
 * static block loads four libraries by name. loadLibraries then loads libocr-sdk.so and libwscv.so
 * by absolute path. For each of two ABI folders it tries the folder under the RuntimeConfig path
 * for /data/local/tmp/tc, then PrefKeys.LIB_DIR, then copies from the first into the second and
 * loads again. If every attempt fails, it hands over to loadWscvLibrary, which runs a similar
 * chain for libwscv.so alone. Both loaders are synchronized on the shared instance and record the
 * result in the loaded flag, so once it is true, later calls return at once.
 */
package com.image.manager.ws.jni;

import android.util.Log;

import core.image.app.config.PrefKeys;
import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import file.FileUtils;

import java.io.File;

public class JniUtil {
    private static final String TAG = "JniUtil";
    /**
     * Shared instance, created on the first getInstance call; it is public and not final, so
     * callers can also read or replace it directly.
     */
    public static JniUtil instance;
    /**
     * Set only at the end of loadLibraries or loadWscvLibrary; once true, both loaders return true
     * at once without touching the file system.
     */
    public boolean loaded;

    public JniUtil() {
        Log.i(TAG, "init JniUtil.");
    }

    /**
     * Calling this static method initialises the class first, so the static block's library loads
     * have already run before the instance is built.
     */
    public static JniUtil getInstance() {
        if (instance == null) {
            instance = new JniUtil();
        }
        return instance;
    }

    /**
     * Reports the flag only and starts no load, so it stays false until one of the loaders has
     * succeeded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns true only when both libraries load from the same location in one attempt; a
     * Throwable from either library abandons that location and moves on to the next.
     */
    public synchronized boolean loadLibraries() {
        if (this.loaded) {
            return this.loaded;
        }
        String primaryAbi;
        String fallbackAbi;
        // A 64-bit CPU prefers arm64-v8a and keeps armeabi as the fallback; any other bit count,
        // such as 32, reverses the order.
        if (DeviceUtil.getCpuBits() == 64) {
            primaryAbi = "arm64-v8a";
            fallbackAbi = "armeabi";
        } else {
            primaryAbi = "armeabi";
            fallbackAbi = "arm64-v8a";
        }
        // Order matters: libocr-sdk.so loads before libwscv.so, and libNames[0] is the file whose
        // existence gates the LIB_DIR and copy attempts below.
        String[] libNames = new String[]{"libocr-sdk.so", "libwscv.so"};
        Log.i(TAG, "Ready loading .so from /data/local/tmp/" + "tc" + File.separator + primaryAbi + "]");
        // success describes the current attempt only; each later step overwrites it, so it ends
        // true only if every library of the last attempt made has loaded.
        boolean success = false;
        int i = 0;
        // i advances only after a successful load, so the loop ends either after both libraries
        // load or at the first Throwable via break; catching Throwable also covers the
        // UnsatisfiedLinkError that System.load throws for a missing or unusable file.
        while (i < libNames.length) {
            String libName = libNames[i];
            try {
                // System.load needs an absolute path, built here as the RuntimeConfig path plus
                // ABI folder plus file name, e.g. .../arm64-v8a/libocr-sdk.so.
                System.load(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + primaryAbi + File.separator + libName);
                Log.i(TAG, "load " + libName + " success.");
                i++;
                success = true;
            } catch (Throwable e) {
                Log.e(TAG, "Failed to load .so from [" + "/data/local/tmp/" + "tc" + File.separator + primaryAbi + "]", e);
                success = false;
                break;
            }
        }

        // Second attempt: the copies in LIB_DIR for the same ABI, tried only when the first
        // library file already exists there.
        if (!success) {
            if (new File(PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libNames[0]).exists()) {
                boolean dirLoaded;
                Log.i(TAG, "Ready loading .so from [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + "]");
                // On this path success is false, so dirLoaded starts false and becomes true only
                // as loads succeed; it is copied back to success once the loop ends.
                dirLoaded = success;
                int index = 0;

                while (index < libNames.length) {
                    String libName = libNames[index];
                    try {
                        System.load(PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libName);
                        Log.i(TAG, "load " + libName + " success.");
                        dirLoaded = true;
                        index++;
                    } catch (Throwable e) {
                        Log.e(TAG, "Failed to load .so from [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + "]", e);
                        dirLoaded = false;
                        break;
                    }
                }
                success = dirLoaded;
            }
        }
        // Third attempt: copy the files from the temporary folder into LIB_DIR and load them from
        // there; skipped when the source file for libNames[0] is missing.
        if (!success) {
            File file = new File(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + primaryAbi + File.separator + libNames[0]);
            if (!file.exists()) {
                success = false;
            } else {
                // copy the libraries from the temp folder into the app folder, then load them from there
                boolean copied = true;
                for (String libName : libNames) {
                    // Only a return value of 0 from copyFile counts as success; any other value
                    // stops copying, so later libraries are not copied after an earlier one fails.
                    if (0 != FileUtils.copyFile(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + primaryAbi + File.separator + libName, PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libName, true, false, 0)) {
                        Log.e(TAG, "Can not copy[" + "/data/local/tmp/" + "tc" + File.separator + primaryAbi + File.separator + libName + "] to [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libName + "]");
                        copied = false;
                        break;
                    }
                }
                if (copied) {
                    Log.i(TAG, "Ready loading .so from [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + "] again!");
                    // success is set after each load, so if libocr-sdk.so loads and libwscv.so
                    // throws, the break leaves success false for the whole attempt.
                    for (String libName : libNames) {
                        try {
                            System.load(PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libName);
                            success = true;
                            Log.i(TAG, "load " + libName + " success.");
                        } catch (Throwable e) {
                            Log.e(TAG, "Failed to load .so from [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + "] again.", e);
                            success = false;
                            break;
                        }
                    }
                } else {
                    // Reached when any copy failed; nothing is loaded from LIB_DIR on this path,
                    // and success stays false so the fallback ABI is tried next.
                    Log.e(TAG, "Failed copying from /data/local/tmp/tc/" + primaryAbi + " to /data/data/packagename/" + primaryAbi);
                    success = false;
                }
            }
        }
        // Repeats the same three attempts for the fallback ABI, reached only when every
        // primary-ABI attempt has failed.
        if (!success) {
            Log.i(TAG, "Ready loading .so from /data/local/tmp/" + "tc" + File.separator + fallbackAbi + "]");
            // Unlike the primary attempt, this loop does not check the file first, so a missing
            // file simply throws and is caught.
            for (String libName : libNames) {
                try {
                    System.load(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + fallbackAbi + File.separator + libName);
                    success = true;
                    Log.i(TAG, "load " + libName + " success.");
                } catch (Throwable e) {
                    Log.e(TAG, "Failed to load .so from [" + "/data/local/tmp/" + "tc" + File.separator + fallbackAbi + "]", e);
                    success = false;
                    break;
                }
            }
            if (!success) {
                // As with the primary ABI, LIB_DIR is tried only if the fallback folder already
                // holds libNames[0].
                if (new File(PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libNames[0]).exists()) {
                    Log.i(TAG, "Ready loading .so from [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + "]");
                    for (String libName : libNames) {
                        try {
                            System.load(PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libName);
                            success = true;
                            Log.i(TAG, "load " + libName + " success.");
                        } catch (Throwable e) {
                            Log.e(TAG, "Failed to load .so from [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + "]", e);
                            success = false;
                            break;
                        }
                    }
                }
            }
            if (!success) {
                // The last copy-and-load attempt for the fallback ABI, gated on the source file
                // for libNames[0] existing.
                File fallbackFile = new File(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + fallbackAbi + File.separator + libNames[0]);
                if (!fallbackFile.exists()) {
                    success = false;
                } else {
                    boolean copied = true;
                    for (String libName : libNames) {
                        if (0 != FileUtils.copyFile(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + fallbackAbi + File.separator + libName, PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libName, true, false, 0)) {
                            Log.e(TAG, "Can not copy[" + "/data/local/tmp/" + "tc" + File.separator + fallbackAbi + File.separator + libName + "] to [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libName + "]");
                            copied = false;
                            break;
                        }
                    }
                    if (copied) {
                        Log.i(TAG, "Ready loading .so from [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + "] again!");
                        for (String libName : libNames) {
                            try {
                                System.load(PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libName);
                                success = true;
                                Log.i(TAG, "load " + libName + " success.");
                            } catch (Throwable e) {
                                Log.e(TAG, "Failed to load .so from [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + "] again.", e);
                                success = false;
                                break;
                            }
                        }
                    } else {
                        Log.e(TAG, "Failed copying from /data/local/tmp/tc/" + fallbackAbi + " to /data/data/packagename/" + fallbackAbi);
                        success = false;
                    }
                }
            }
        }
        // Final fallback: load libwscv.so alone. Its result is returned directly, and it sets
        // loaded itself, so the assignment below runs only when success is true.
        if (!success) {
            return loadWscvLibrary();
        }
        this.loaded = success;
        return success;
    }

    /**
     * Loads only libwscv.so using the same ordered attempts as loadLibraries, which also calls it
     * as a last step. Java monitors are reentrant, so that nested synchronized call on the same
     * thread does not block.
     */
    public synchronized boolean loadWscvLibrary() {
        if (this.loaded) {
            return this.loaded;
        }
        String primaryAbi;
        String fallbackAbi;
        if (DeviceUtil.getCpuBits() != 64) {
            primaryAbi = "arm64-v8a";
            fallbackAbi = "armeabi";
        } else {
            primaryAbi = "armeabi";
            fallbackAbi = "arm64-v8a";
        }
        String[] libNames = new String[]{"libwscv.so"};
        Log.i(TAG, "Ready loading .so from /data/local/tmp/" + "tc" + File.separator + primaryAbi + "]");
        // success again describes only the current attempt and is overwritten by each later step.
        boolean success = false;
        int i = 0;
        // The loop bound is the literal 1, tied to the one-entry libNames array rather than to its
        // length.
        while (i < 1) {
            String libName = libNames[i];
            try {
                System.load(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + primaryAbi + File.separator + libName);
                Log.i(TAG, "load " + libName + " success.");
                i++;
                success = true;
            } catch (Throwable e) {
                Log.e(TAG, "Failed to load .so from [" + "/data/local/tmp/" + "tc" + File.separator + primaryAbi + "]", e);
                success = false;
                break;
            }
        }

        if (!success) {
            // Second attempt: LIB_DIR for this ABI, tried only when libwscv.so already exists
            // there.
            if (new File(PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libNames[0]).exists()) {
                boolean dirLoaded;
                Log.i(TAG, "Ready loading .so from [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + "]");
                dirLoaded = success;
                int index = 0;

                while (index < 1) {
                    String libName = libNames[index];
                    try {
                        System.load(PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libName);
                        Log.i(TAG, "load " + libName + " success.");
                        dirLoaded = true;
                        index++;
                    } catch (Throwable e) {
                        Log.e(TAG, "Failed to load .so from [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + "]", e);
                        dirLoaded = false;
                        break;
                    }
                }
                success = dirLoaded;
            }
        }
        if (!success) {
            // Third attempt: copy libwscv.so from the temporary folder into LIB_DIR and load it,
            // provided the source file exists.
            File file = new File(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + primaryAbi + File.separator + libNames[0]);
            if (!file.exists()) {
                success = false;
            } else {
                // copy the library from the temp folder into the app folder, then load it from there
                boolean copied = true;
                for (String libName : libNames) {
                    // A nonzero return from copyFile means the copy failed and skips the reload
                    // below.
                    if (0 != FileUtils.copyFile(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + primaryAbi + File.separator + libName, PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libName, true, false, 0)) {
                        Log.e(TAG, "Can not copy[" + "/data/local/tmp/" + "tc" + File.separator + primaryAbi + File.separator + libName + "] to [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libName + "]");
                        copied = false;
                        break;
                    }
                }
                if (copied) {
                    Log.i(TAG, "Ready loading .so from [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + "] again!");
                    for (String libName : libNames) {
                        try {
                            System.load(PrefKeys.LIB_DIR + File.separator + primaryAbi + File.separator + libName);
                            success = true;
                            Log.i(TAG, "load " + libName + " success.");
                        } catch (Throwable e) {
                            Log.e(TAG, "Failed to load .so from [" + PrefKeys.LIB_DIR + File.separator + primaryAbi + "] again.", e);
                            success = false;
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, "Failed copying from /data/local/tmp/tc/" + primaryAbi + " to /data/data/packagename/" + primaryAbi);
                    success = false;
                }
            }
        }
        if (!success) {
            // Same sequence for the other ABI, reached only when the first ABI failed in all three
            // ways.
            Log.i(TAG, "Ready loading .so from /data/local/tmp/" + "tc" + File.separator + fallbackAbi + "]");
            for (String libName : libNames) {
                try {
                    System.load(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + fallbackAbi + File.separator + libName);
                    success = true;
                    Log.i(TAG, "load " + libName + " success.");
                } catch (Throwable e) {
                    Log.e(TAG, "Failed to load .so from [" + "/data/local/tmp/" + "tc" + File.separator + fallbackAbi + "]", e);
                    success = false;
                    break;
                }
            }
            if (!success) {
                if (new File(PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libNames[0]).exists()) {
                    Log.i(TAG, "Ready loading .so from [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + "]");
                    for (String libName : libNames) {
                        try {
                            System.load(PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libName);
                            success = true;
                            Log.i(TAG, "load " + libName + " success.");
                        } catch (Throwable e) {
                            Log.e(TAG, "Failed to load .so from [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + "]", e);
                            success = false;
                            break;
                        }
                    }
                }
            }
            if (!success) {
                // Last copy-and-load attempt; if the source file is missing, success stays false
                // and that is the final result.
                File fallbackFile = new File(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + fallbackAbi + File.separator + libNames[0]);
                if (!fallbackFile.exists()) {
                    success = false;
                } else {
                    boolean copied = true;
                    for (String libName : libNames) {
                        if (0 != FileUtils.copyFile(RuntimeConfig.path("/data/local/tmp/tc") + File.separator + fallbackAbi + File.separator + libName, PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libName, true, false, 0)) {
                            Log.e(TAG, "Can not copy[" + "/data/local/tmp/" + "tc" + File.separator + fallbackAbi + File.separator + libName + "] to [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libName + "]");
                            copied = false;
                            break;
                        }
                    }
                    if (copied) {
                        Log.i(TAG, "Ready loading .so from [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + "] again!");
                        for (String libName : libNames) {
                            try {
                                System.load(PrefKeys.LIB_DIR + File.separator + fallbackAbi + File.separator + libName);
                                success = true;
                                Log.i(TAG, "load " + libName + " success.");
                            } catch (Throwable e) {
                                Log.e(TAG, "Failed to load .so from [" + PrefKeys.LIB_DIR + File.separator + fallbackAbi + "] again.", e);
                                success = false;
                                break;
                            }
                        }
                    } else {
                        Log.e(TAG, "Failed copying from /data/local/tmp/tc/" + fallbackAbi + " to /data/data/packagename/" + fallbackAbi);
                        success = false;
                    }
                }
            }
        }
        // Unlike loadLibraries, the result is stored whether it is true or false; a false leaves
        // later calls free to try again.
        this.loaded = success;
        return success;
    }

    static {
        // Runs once at class initialisation, before any loader or getInstance call, and loads four
        // libraries by name from the platform's library search path. The loads run in sequence, so
        // the first failure skips the rest. The catch logs at info level without rethrowing, so
        // class initialisation still completes.
        Log.i(TAG, "start loading google tess SO.");
        try {
            System.loadLibrary("jpgt");
            System.loadLibrary("lept");
            System.loadLibrary("pngt");
            System.loadLibrary("tess");
            Log.i(TAG, "loading google tess SO success.");
        } catch (Throwable e) {
            Log.i(TAG, "loading google tess SO failure.", e);
        }
    }
}
