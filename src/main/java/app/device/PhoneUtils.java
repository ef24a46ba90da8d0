package app.device;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import app.accessibility.AccessibilityUtils;
import app.config.RuntimeConfig;

/**
 * Properties files shared with the shell side, the wire's length-prefixed strings, addresses and
 * a few phone-state queries.
 */
public class PhoneUtils {

    /** The value of key in the properties read from in, or "" when absent; the stream is closed. */
    public static String loadPropertyFromStream(InputStream in, String key) {
        Properties properties = new Properties();
        try {
            properties.load(in);
        } catch (IOException e) {
            Log.e("PhoneUtils", "load properties:", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return properties.getProperty(key, "");
    }

    /** The value of key in the properties file at the device path, or "" when the file or key is missing. */
    public static String loadPropertyFromFile(String tag, String path, String key) {
        File file = new File(RuntimeConfig.path(path));
        if (!file.exists()) {
            return "";
        }
        try {
            return loadPropertyFromStream(new FileInputStream(file), key);
        } catch (IOException e) {
            Log.e(tag, "read " + path + ":", e);
            return "";
        }
    }

    /** Sets key to value in the properties file at the device path, creating it; false on failure. */
    public static synchronized boolean saveProperty(String tag, String path, String key, String value) {
        File file = new File(RuntimeConfig.path(path));
        Properties properties = new Properties();
        try {
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
            } else if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            properties.setProperty(key, value);
            try (FileOutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
            }
            return true;
        } catch (Exception e) {
            Log.e(tag, "save " + key + " to " + path + ":", e);
            return false;
        }
    }

    public static boolean checkUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /** An int32 length, then that many bytes as text. */
    public static String readString(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        byte[] bytes = new byte[length];
        data.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        out.write(AccessibilityUtils.intToBytes(value));
    }

    public static byte[] longToBytes(long value) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }

    /** Every non-loopback IPv4 address, each as {"name": interface name, "ip_address": address}. */
    public static ArrayList<Map<String, String>> getAllIpAddresses() {
        ArrayList<Map<String, String>> list = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        Map<String, String> map = new HashMap<>();
                        map.put("name", ni.getName());
                        map.put("ip_address", address.getHostAddress());
                        list.add(map);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PhoneUtils", "getAllIpAddresses:", e);
        }
        return list;
    }

    /** The default locale as a language tag, e.g. "zh-CN". */
    public static String getLocaleTag() {
        return Locale.getDefault().toLanguageTag();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The package used last in the past minute by usage stats, or null. */
    public static String getForegroundPackage(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 60 * 1000, now);
        UsageStats last = null;
        if (stats != null) {
            for (UsageStats s : stats) {
                if (last == null || s.getLastTimeUsed() > last.getLastTimeUsed()) {
                    last = s;
                }
            }
        }
        return last == null ? null : last.getPackageName();
    }

    /** The package used last over the past day by usage stats, or null. */
    public static String getHigherPackageName(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(now - 24 * 3600 * 1000L, now);
        UsageStats last = null;
        for (UsageStats s : stats.values()) {
            if (last == null || s.getLastTimeUsed() > last.getLastTimeUsed()) {
                last = s;
            }
        }
        return last == null ? null : last.getPackageName();
    }
}
