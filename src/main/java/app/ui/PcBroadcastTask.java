package app.ui;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.WifiUtil;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.device.PhoneUtils;

import com.lornevan.totalcontrol.ap.activity.ConnectionWaitActivity;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class PcBroadcastTask implements Runnable {
    public final ConnectionWaitActivity activity;
    public final String pcSerialNumber;
    public final boolean isProjection;
    public final String targetIp;

    public PcBroadcastTask(ConnectionWaitActivity activity, String pcSerialNumber, boolean isProjection, String targetIp) {
        this.activity = activity;
        this.pcSerialNumber = pcSerialNumber;
        this.isProjection = isProjection;
        this.targetIp = targetIp;
    }

    @Override
    public final void run() {
        String apMac = null;
        String ipAddress = null;
        ConnectionWaitActivity aPConnectionWaitActivity = this.activity;
        WifiUtil network = WifiUtil.getInstance(aPConnectionWaitActivity.getApplicationContext());
        WifiInfo wifiInfo;
        if (network.isWifiEnabled()) {
            network.refreshConnectionInfo();
            wifiInfo = ((WifiManager) network.wifiManager).getConnectionInfo();
            if (wifiInfo != null) {
                ipAddress = WifiUtil.formatIp(network.getIpAddress());
                if (ipAddress.equals("0.0.0.0")) {
                    network.reconnect();
                    ipAddress = WifiUtil.formatIp(network.getIpAddress());
                }
                // apMac is the literal string "NULL" here, not a Java null; a Java null would make
                // JSONObject.put drop the ap_mac key.
                apMac = "NULL";
            } else {
                Log.e("ConnectionWaitActivity", "get wifi connect info failure when attempt to connect PC.");
                ipAddress = null;
                apMac = null;
            }
        } else {
            int networkState = network.getWifiApState();
            String mobileIp = WifiUtil.getHotspotIp();
            // Off Wi-Fi, the mobile address is used only when network.getWifiApState() returns 13.
            if (networkState == 13) {
                ipAddress = mobileIp;
                apMac = "NULL";
            } else {
                Log.e("ConnectionWaitActivity", "WiFi unable when attempt to connect PC.");
                ipAddress = null;
                apMac = null;
            }
        }
        // This fallback runs when Wi-Fi and hotspot yield nothing: the first map supplies
        // ip_address, and its name value fills the ap_mac field.
        if (ipAddress == null) {
            List<Map<String, String>> allIpAddresses = PhoneUtils.getAllIpAddresses();
            if (!(allIpAddresses == null || allIpAddresses.isEmpty())) {
                Map map = (Map) allIpAddresses.get(0);
                ipAddress = (String) map.get("ip_address");
                apMac = (String) ((Map) allIpAddresses.get(0)).get("name");
            }
        }
        // A fallback entry that lacks an ip_address key also ends up here.
        if (ipAddress == null) {
            Log.e("ConnectionWaitActivity", "not get mobile's ip address when send broadcast.");
            boolean foreground = ConnectionWaitActivity.isForeground;
            aPConnectionWaitActivity.openMainActivity();
            aPConnectionWaitActivity.finish();
            return;
        }
        aPConnectionWaitActivity.getApplicationContext();
        String loadSerialNumber = DeviceUtil.loadSerialNumber();
        DatagramSocket datagramSocket = null;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("imei", loadSerialNumber);
            jSONObject.put("ap_mac", apMac);
            jSONObject.put("ip_address", ipAddress);
            jSONObject.put("sdk_int", Build.VERSION.SDK_INT);
            jSONObject.put("pc_serial_number", this.pcSerialNumber);
            aPConnectionWaitActivity.getApplicationContext();
            jSONObject.put("device_name", DeviceUtil.getBrandModel());
            // Exactly one of the projection and tdc_connect keys is put, always with the value
            // true.
            if (this.isProjection) {
                jSONObject.put("projection", true);
            } else {
                jSONObject.put("tdc_connect", true);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // getBytes uses the default charset, and stream.size() gives the byte count, so the
            // datagram holds the whole JSON text.
            stream.write(jSONObject.toString().getBytes());
            DatagramPacket datagramPacket = new DatagramPacket(stream.toByteArray(), stream.size(), (this.targetIp == null ? InetAddress.getByName("255.255.255.255") : InetAddress.getByName(this.targetIp)), RuntimeConfig.dataPort);

            // The socket is bound to any free local port and is used for this single send.
            datagramSocket = new DatagramSocket();
            datagramSocket.send(datagramPacket);
            Log.i("ConnectionWaitActivity", "send UDP to " + datagramPacket.getAddress().getHostAddress() + ": " + jSONObject);
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        } catch (Exception e) {
            Log.i("ConnectionWaitActivity", "send broadcast:", e);
            boolean foreground = ConnectionWaitActivity.isForeground;
            aPConnectionWaitActivity.openMainActivity();
            aPConnectionWaitActivity.finish();
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        } catch (Throwable th) {
            DatagramSocket datagramSocket2 = datagramSocket;
            if (datagramSocket2 != null) {
                datagramSocket2.close();
            }
            throw th;
        }
    }
}
