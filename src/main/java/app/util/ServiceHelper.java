package app.util;

import android.content.Context;
import android.content.Intent;

import java.security.MessageDigest;

import app.device.DeviceUtil;

/**
 * Starts and stops the agent's services (USBService is "the services", DaemonService "the
 * daemon"), and hashes login passwords.
 */
public class ServiceHelper {

    private static final String USB_SERVICE = "com.lornevan.totalcontrol.USBService";
    private static final String DAEMON_SERVICE = "com.lornevan.totalcontrol.ap.service.DaemonService";

    /**
     * Keeps the screen on while the phone is plugged in, with the global setting StartAutoRun also
     * writes; it throws without WRITE_SECURE_SETTINGS.
     */
    public static void keepAwake(Context context) {
        android.provider.Settings.Global.putInt(context.getContentResolver(), "stay_on_while_plugged_in", 1);
    }

    public static void startServices(Context context) {
        DeviceUtil.startUsbService(context);
    }

    public static void startUsbService(Context context) {
        DeviceUtil.startUsbService(context);
    }

    public static void stopServices(Context context) {
        stop(context, USB_SERVICE);
    }

    public static void stopUsbService(Context context) {
        stop(context, USB_SERVICE);
    }

    public static void startDaemon(Context context) {
        DeviceUtil.startDaemonService(context);
    }

    public static void startDaemonService(Context context) {
        DeviceUtil.startDaemonService(context);
    }

    public static void stopDaemon(Context context) {
        stop(context, DAEMON_SERVICE);
    }

    public static boolean isServiceRunning(Context context, String className) {
        return DeviceUtil.isServiceRunning(context, className);
    }

    private static void stop(Context context, String className) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), className);
        context.stopService(intent);
    }

    /** 0 while the USB service runs in this process, -1 when it does not. */
    public static int getServiceState() {
        return com.lornevan.totalcontrol.USBService.instance != null ? 0 : -1;
    }

    /**
     * Logs the (URL-encoded) account in with the local native process on 127.0.0.1:11005, as the
     * "login:" text command, off the calling thread.
     */
    public static void login(String account) {
        com.lornevan.totalcontrol.root.MaApplication.runTask(new app.comm.MessageTask("login:" + account, 2));
    }

    /** MD5 of the UTF-8 text as lower-case hex. */
    public static String hashPassword(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            return DeviceUtil.toHex(digest).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
