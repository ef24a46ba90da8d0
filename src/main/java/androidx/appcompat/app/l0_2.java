package androidx.appcompat.app;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Map;

import app.device.PhoneUtils;

/**
 * The Wi-Fi helper: one per process, holding the WifiManager (j) and the last connection info.
 */
public class l0_2 {

    private static l0_2 instance;

    /** The application context. */
    public final Object i;
    /** The WifiManager. */
    public final Object j;
    private WifiInfo info;

    private l0_2(Context context) {
        this.i = context;
        this.j = context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized l0_2 J(Context context) {
        if (instance == null) {
            instance = new l0_2(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether Wi-Fi is on. */
    public boolean u() {
        return ((WifiManager) j).isWifiEnabled();
    }

    /** Reads the connection info again. */
    public void f0() {
        info = ((WifiManager) j).getConnectionInfo();
    }

    /** Asks Wi-Fi to reconnect, then reads the connection info again. */
    public void d0() {
        ((WifiManager) j).reconnect();
        f0();
    }

    /** The Wi-Fi address as WifiInfo gives it (little-endian int), 0 when unknown. */
    public int I() {
        if (info == null) {
            f0();
        }
        return info == null ? 0 : info.getIpAddress();
    }

    /** The hotspot (Wi-Fi AP) state; 13 is enabled. Read by reflection, 11 (disabled) when it cannot be read. */
    public int P() {
        try {
            return (Integer) WifiManager.class.getMethod("getWifiApState").invoke(j);
        } catch (Exception e) {
            Log.e("WifiUtil", "getWifiApState:", e);
            return 11;
        }
    }

    /** A WifiInfo address as dotted text, e.g. 0x0100A8C0 gives "192.168.0.1". */
    public static String S(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /** The hotspot address: the first IPv4 address on an interface other than wlan0, or "0.0.0.0". */
    public static String O() {
        for (Map<String, String> address : PhoneUtils.getAllIpAddresses()) {
            if (!address.get("name").equals("wlan0")) {
                return address.get("ip_address");
            }
        }
        return "0.0.0.0";
    }
}
