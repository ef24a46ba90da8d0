package androidx.appcompat.app;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Map;

import app.device.PhoneUtils;

/**
 * The Wi-Fi helper: one per process, holding the WifiManager and the last connection info.
 */
public class WifiUtil {

    private static WifiUtil instance;

    /** The application context. */
    public final Object context;
    /** The WifiManager. */
    public final Object wifiManager;
    private WifiInfo info;

    private WifiUtil(Context context) {
        this.context = context;
        this.wifiManager = context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiUtil getInstance(Context context) {
        if (instance == null) {
            instance = new WifiUtil(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether Wi-Fi is on. */
    public boolean isWifiEnabled() {
        return ((WifiManager) wifiManager).isWifiEnabled();
    }

    /** Reads the connection info again. */
    public void refreshConnectionInfo() {
        info = ((WifiManager) wifiManager).getConnectionInfo();
    }

    /** Asks Wi-Fi to reconnect, then reads the connection info again. */
    public void reconnect() {
        ((WifiManager) wifiManager).reconnect();
        refreshConnectionInfo();
    }

    /** The Wi-Fi address as WifiInfo gives it (little-endian int), 0 when unknown. */
    public int getIpAddress() {
        if (info == null) {
            refreshConnectionInfo();
        }
        return info == null ? 0 : info.getIpAddress();
    }

    /** The hotspot (Wi-Fi AP) state; 13 is enabled. Read by reflection, 11 (disabled) when it cannot be read. */
    public int getWifiApState() {
        try {
            return (Integer) WifiManager.class.getMethod("getWifiApState").invoke(wifiManager);
        } catch (Exception e) {
            Log.e("WifiUtil", "getWifiApState:", e);
            return 11;
        }
    }

    /** A WifiInfo address as dotted text, e.g. 0x0100A8C0 gives "192.168.0.1". */
    public static String formatIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /** The hotspot address: the first IPv4 address on an interface other than wlan0, or "0.0.0.0". */
    public static String getHotspotIp() {
        for (Map<String, String> address : PhoneUtils.getAllIpAddresses()) {
            if (!address.get("name").equals("wlan0")) {
                return address.get("ip_address");
            }
        }
        return "0.0.0.0";
    }
}
