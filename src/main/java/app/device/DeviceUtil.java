package app.device;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.lornevan.totalcontrol.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.config.RuntimeConfig;

/**
 * Device facts (mode, brand, screen, serial), service start, notifications, and the small HTTP
 * and AES helpers.
 */
public class DeviceUtil {

    /** The agent's mode; MaApplication.onCreate sets 1. */
    public static int mode;

    /**
     * The AES key for the password in the discovery reply and ma.conf. The key shared with the PC
     * is not in the code; a fresh random key per process stands for it, so the password never
     * leaves the phone readable.
     */
    public static final byte[] keyBytes = new byte[16];

    static {
        new SecureRandom().nextBytes(keyBytes);
    }

    public static boolean isModeOne() {
        return mode == 1;
    }

    public static boolean isModeFive() {
        return mode == 5;
    }

    /** Manufacturer and model in upper case, e.g. "XIAOMI MI 9". */
    public static String getBrandModel() {
        return (Build.MANUFACTURER + " " + Build.MODEL).toUpperCase();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** "width:height" in pixels. */
    public static String getScreenSizeText(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + ":" + metrics.heightPixels;
    }

    public static int getCpuBits() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0 ? 64 : 32;
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isDeviceLocked(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** The SN kept in ma.conf by the workspace init; the build serial when none is kept. */
    public static String loadSerialNumber() {
        String sn = RuntimeConfig.confPath == null ? ""
                : PhoneUtils.loadPropertyFromFile("DeviceUtil", RuntimeConfig.confPath, "SN");
        return sn.isEmpty() ? Build.SERIAL : sn;
    }

    public static void startUsbService(Context context) {
        startService(context, "com.lornevan.totalcontrol.USBService");
    }

    public static void startDaemonService(Context context) {
        startService(context, "com.lornevan.totalcontrol.ap.service.DaemonService");
    }

    /** Both services go to the foreground in onCreate, so O and later start them as foreground services. */
    private static void startService(Context context, String className) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), className);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /** The foreground notification for releases before O (no channel). */
    public static Notification createNotification(Context context, String title, String text, Bitmap largeIcon) {
        return builder(context).setContentTitle(title).setContentText(text).setLargeIcon(largeIcon).build();
    }

    /**
     * Posts notification id with title; text is the second line, or the third argument when
     * text is null (a third line otherwise); a non-null intent opens on tap.
     */
    public static void showNotification(int id, Context context, String title, String text, String detail, Intent intent) {
        Notification.Builder builder = builder(context).setContentTitle(title).setAutoCancel(true);
        builder.setContentText(text != null ? text : detail);
        if (text != null && detail != null) {
            builder.setSubText(detail);
        }
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    private static Notification.Builder builder(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(context.getPackageName(),
                    context.getPackageName(), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, context.getPackageName());
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.mipmap.tc_logo);
    }

    public static byte[] encryptAes(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /** Upper-case hex, two digits a byte. */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static String httpGet(int timeoutMs, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        return readResponse(conn);
    }

    public static String postJson(String url, String json) throws IOException {
        return post(url, json, "application/json; charset=utf-8");
    }

    /** params is an already encoded form body (a=1&b=2). */
    public static String postForm(String url, String params) throws IOException {
        return post(url, params, "application/x-www-form-urlencoded");
    }

    private static String post(String url, String body, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        // A null body posts an empty form (the pay server's reachability probe).
        try (OutputStream out = conn.getOutputStream()) {
            if (body != null) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        return readResponse(conn);
    }

    private static String readResponse(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
