package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;

import com.lornevan.totalcontrol.root.MaApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app types of app.net.MessageTask; type 20 is the Wi-Fi auto-connect beacon to the PC. */
@RunWith(RobolectricTestRunner.class)
public class MessageTaskTest {

    @Test
    public void theAutoConnectBeaconTellsThePcThisPhone() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ap_preferences", 0).edit()
                .putString("client_info", "00:11:22:33:44:55&NULL&true&pw").putBoolean("wifi_autoconnect_flag", false).commit();
        MaApplication.setSocketMode(0);
        MaApplication.setListenerMode(0);
        try (DatagramSocket pc = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            pc.setSoTimeout(3000);
            RuntimeConfig.dataPort = pc.getLocalPort();
            new MessageTask(app.getSystemService(Context.ALARM_SERVICE), 20, app).run();
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            pc.receive(packet);
            JSONObject beacon = new JSONObject(new String(packet.getData(), 0, packet.getLength()));
            assertEquals(DeviceUtil.loadSerialNumber(), beacon.getString("imei"));
            assertEquals("NULL", beacon.getString("ap_mac"));
        }
    }

    @Test
    public void savedInfoWithoutTheUnsetApMarkerStopsTheBeacon() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ap_preferences", 0).edit()
                .putString("client_info", "legacy").putBoolean("wifi_autoconnect_flag", false).commit();
        MaApplication.setSocketMode(0);
        MaApplication.setListenerMode(0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        new MessageTask(alarms, 20, app).run();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
