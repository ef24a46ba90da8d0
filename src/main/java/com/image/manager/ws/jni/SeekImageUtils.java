/*
 * Java bindings to native image-search routines in the wsimage library, which the static block
 * loads once at class initialisation, logging a failure instead of rethrowing it. The overloads
 * differ in input: a path plus region, a path alone, or raw image bytes.
 */
package com.image.manager.ws.jni;

import android.util.Log;

public class SeekImageUtils {
    private static final String TAG = "SeekImageUtils";
    public static SeekImageUtils instance;

    static {
        try {
            Log.i(TAG, "start load wsimage!!");
            System.loadLibrary("wsimage");
            Log.i(TAG, "load wsimage success!!");
        } catch (Throwable e) {
            Log.e(TAG, "load wsimage error : ", e);
        }
    }

    public static SeekImageUtils getInstance() {
        if (instance == null) {
            instance = new SeekImageUtils();
        }
        return instance;
    }

    public native String seekImage(String bgImagePath, int srcX, int srcY, int width, int height, String templatePath, float degree);

    public native String seekImageEx(byte[] imageData, String templatePath, float degree);

    public native String seekImage(String bgImagePath, String templatePath, float degree);
}
