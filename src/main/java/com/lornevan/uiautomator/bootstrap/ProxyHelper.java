package com.lornevan.uiautomator.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.provider.Settings;
import android.util.Log;

import app.callbacks.CallbackHost;

import java.nio.ByteBuffer;

/**
 * Helper whose target is its owner: the application for the ui-automation role (the
 * ProtocolHandler's uiAutomator), a pending request otherwise. getInstance() is the shared 1 KiB
 * buffer pool.
 */
public class ProxyHelper extends InputMethodRequest {
    private static final String TAG = "USBService";
    public static ProxyHelper instance;

    public ProxyHelper(Object target) {
        this.target = target;
    }

    public static synchronized ProxyHelper getInstance() {
        if (instance == null) {
            instance = new ProxyHelper(CallbackHost.getInstance());
        }
        return instance;
    }

    public ByteBuffer obtainByteBuffer() {
        return ((CallbackHost) target).obtainBuffer();
    }

    public void releaseByteBuffer(ByteBuffer buffer) {
        ((CallbackHost) target).releaseBuffer(buffer);
    }

    /**
     * Makes the snapshot that the native process wrote at path visible to the gallery apps.
     */
    public static void saveSnapshot(Context context, String path) {
        Log.i(TAG, "save snapshot " + path);
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Puts back what a session changed on the phone when the connection breaks.
     */
    public void restoreState(Context context) {
        restoreBrightness(context);
    }

    /**
     * Restores the brightness saved by USBService.onConnectionSuccess. The auto flag is stored
     * inverted: 0 means automatic brightness was on.
     */
    public void restoreBrightness(Context app) {
        SharedPreferences prefs = app.getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
        int value = prefs.getInt("original_brightness_value", -1);
        int autoChange = prefs.getInt("original_brightness_auto_change", -1);
        try {
            if (autoChange == 0 || autoChange == 1) {
                Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        autoChange == 0 ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            if (value >= 0) {
                Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
            }
        } catch (Exception e) {
            Log.e(TAG, "restore brightness:", e);
        }
    }
}
