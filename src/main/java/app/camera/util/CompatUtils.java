/*
 * Static helpers that need no instance: interleaving two strings, big-endian int encoding with a
 * matching length-prefixed string reader, forcing audio routes through a hidden platform API,
 * clamping longs, and clearing a platform theme cache. The audio and cache helpers reach
 * non-public framework members by reflection and catch and log the lookup failures they expect.
 * The cache flusher keeps its reflective lookups in static fields that are shared across calls,
 * attempted once and then reused.
 */
package app.camera.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.LongSparseArray;

import app.locale.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Static byte, stream and audio-route helpers; they need no instance.
 */
public abstract class CompatUtils implements ServiceBridge {

    public static Field cachedField;
    public static boolean cachedFieldFetched;
    public static Field cachedFieldAlt;
    public static boolean cachedFieldAltFetched;

    /**
     * Alternates characters starting with a, so a must be as long as b or one longer; "ace" and
     * "bd" give "abcde". Any other length relation throws IllegalArgumentException.
     */
    public static String interleave(String a, String b) {
        int lengthDiff = a.length() - b.length();
        if (lengthDiff >= 0 && lengthDiff <= 1) {
            StringBuilder result = new StringBuilder(a.length() + b.length());
            for (int i = 0; i < a.length(); i++) {
                result.append(a.charAt(i));
                if (b.length() > i) {
                    result.append(b.charAt(i));
                }
            }
            return result.toString();
        }
        throw new IllegalArgumentException("Invalid input received");
    }

    /** Big-endian encoding of an int. */
    public static byte[] toBytes(int n) {
        // Shifts put the highest byte first, so 0x01020304 becomes {1, 2, 3, 4}, the layout
        // readLengthPrefixedString decodes.
        return new byte[]{
            (byte) (n >> 24),
            (byte) (n >> 16),
            (byte) (n >> 8),
            (byte) n
        };
    }

    /** Reads a 4-byte big-endian length followed by that many bytes of text. */
    public static String readLengthPrefixedString(ByteArrayInputStream stream) throws IOException {
        byte[] header = new byte[4];
        // A single read is taken, and fewer than four header bytes (including -1 at end of stream)
        // aborts with an IOException.
        int read = stream.read(header);
        if (read != 4) {
            throw new IOException(Strings.concat(read, "DataUtil.getLength error and len =  [", "]."));
        }
        // Rebuilds the length in the same order toBytes writes it, so a header from toBytes(5)
        // yields 5. A header with its top bit set yields a negative length, which falls through to
        // the empty-string return.
        int length = header[3] & 0xff | (header[2] & 0xff) << 8 | (header[1] & 0xff) << 16 | (header[0] & 0xff) << 24;
        if (length > 104857600) {
            throw new IOException("The data length than more 104857600");
        }
        if (length > 0) {
            byte[] data = new byte[length];
            // The body is also read in one call, so a stream holding fewer bytes than the header
            // promised gives a short count and the check below throws.
            int dataRead = stream.read(data);
            if (length > 104857600) {
                throw new IOException("The data length than more 104857600");
            }
            if (dataRead != length) {
                throw new IOException("the message format is error.");
            }
            // Decodes with the platform default charset.
            return new String(data);
        }
        return "";
    }

    /** Forces audio routing through the hidden AudioSystem API; does nothing on API 29 and later. */
    public static void forceAudioRoute(boolean toHeadset) {
        int intValue = Build.VERSION.SDK_INT;
        // On API level 29 and later the method returns without logging or changing anything.
        if (intValue < 29) {
            // The headset branch makes two calls with state 1. The other branch makes three calls
            // with state 0, then one with state 1, in that order.
            if (toHeadset) {
                Log.i("MyAudioSystem", "force route to Headset");
                setDeviceConnectionState(0x400000, 1, "headset");
                setDeviceConnectionState(0x4, 1, "headset");
            } else {
                Log.i("MyAudioSystem", "force route to Earpirce");
                setDeviceConnectionState(0x400000, 0, "headset");
                setDeviceConnectionState(0x4, 0, "headset");
                setDeviceConnectionState(0x8, 0, "headphone");
                setDeviceConnectionState(0x1, 1, "earpiece");
            }
        }
    }

    /** Calls AudioSystem.setDeviceConnectionState, falling back to the three-argument overload. */
    public static void setDeviceConnectionState(int device, int state, String deviceName) {
        try {
            Class cls = Class.forName("android.media.AudioSystem");
            // The method is static, so the Class object passed as the receiver to invoke is
            // ignored. The four-argument form gets an empty address and the given name.
            Method m = cls.getMethod("setDeviceConnectionState", Integer.TYPE, Integer.TYPE, String.class, String.class);
            m.invoke(cls, new Object[]{device, state, "", deviceName});
            Log.i("MyAudioSystem", "device:" + device + " state:" + state + " address: deviceName:" + deviceName);
        } catch (Exception e) {
            // Any failure of the first attempt, including a missing overload, falls back to the
            // three-argument form with an empty address. The success log is written only for the
            // first form, and a second failure is only logged, so callers get no signal.
            try {
                Class cls2 = Class.forName("android.media.AudioSystem");
                Method m2 = cls2.getMethod("setDeviceConnectionState", Integer.TYPE, Integer.TYPE, String.class);
                m2.invoke(cls2, new Object[]{device, state, ""});
            } catch (Exception e2) {
                Log.e("MyAudioSystem", "setDeviceConnectionState failed: ", e2);
            }
        }
    }

    /**
     * Each done flag turns true after the first lookup attempt whether or not it succeeded. A
     * failed lookup is therefore never retried and leaves its cached value null.
     */
    public static boolean cacheClassLookupDone = false;
    public static Class themedResourceCacheClass  = null;
    public static Field unthemedEntriesField     = null;
    public static boolean fieldLookupDone        = false;
    /**
     * Limits value to plus or minus 4611686018427387903, half of Long.MAX_VALUE rounded down, so
     * the sum of two clamped values cannot overflow a long.
     */
    public static long clampToSafeRange(long value) {
        if (value < -4611686018427387903L) return -4611686018427387903L;
        if (value > 4611686018427387903L)  return 4611686018427387903L;
        return value;
    }

    /**
     * Clears the unthemed entry map of the given object, which must be an instance of the
     * looked-up class. If the class or field could not be found, the call returns without effect.
     */
    public static void flushThemedResourceCache(Object themedResourceCacheInstance) {
        Class cls;
        // Phase 1: Find ThemedResourceCache class (once)
        if (!cacheClassLookupDone) {
            try {
                cls = Class.forName("android.content.res.ThemedResourceCache");
                themedResourceCacheClass = cls;
                cacheClassLookupDone = true;
            } catch (ClassNotFoundException e) {
                Log.e("ResourcesFlusher", "Could not find ThemedResourceCache class", e);
                cacheClassLookupDone = true;
            }
        }
        if (themedResourceCacheClass == null) {
            return; // class not available on this Android build
        }

        // Phase 2: Get mUnthemedEntries field
        if (!fieldLookupDone) {
            try {
                Class themedClass = themedResourceCacheClass;
                Field f = themedClass.getDeclaredField("mUnthemedEntries");
                unthemedEntriesField = f;
                f.setAccessible(true);
                fieldLookupDone = true;
            } catch (NoSuchFieldException e) {
                Log.e("ResourcesFlusher", "Could not retrieve ThemedResourceCache#mUnthemedEntries field", e);
                fieldLookupDone = true;
            }
        }
        Field fieldToUse = unthemedEntriesField;
        if (fieldToUse == null) {
            return; // field not accessible
        }

        // Phase 3: Clear the sparse array
        LongSparseArray entries = null;
        try {
            // If access fails, the failure is logged and entries stays null, so nothing is
            // cleared.
            entries = (LongSparseArray) fieldToUse.get(themedResourceCacheInstance);
        } catch (IllegalAccessException e) {
            Log.e("ResourcesFlusher", "Could not retrieve value from ThemedResourceCache#mUnthemedEntries", e);
        }
        if (entries != null) {
            entries.clear();
        }
    }
}
