package com.lornevan.totalcontrol.root;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.config.RuntimeConfig;
import app.device.PhoneUtils;
import stubs.MobileServer;
import viewer.socket.ConnectionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MaApplicationTest {

    static MobileServer mobileServer;

    @BeforeClass
    public static void startMobileServer() throws Exception {
        mobileServer = new MobileServer();
    }

    @AfterClass
    public static void stopMobileServer() throws Exception {
        if (mobileServer != null) {
            mobileServer.close();
        }
    }

    /** Job 1: the first start notifies the Mobile Server, fills ma.conf, starts the services and the viewer servers. */
    @Test
    public void firstStartBootstrapsTheAgent() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();

        assertEquals(11010, RuntimeConfig.controlPort);
        assertEquals(11004, RuntimeConfig.videoPort);
        SharedPreferences prefs = app.getSharedPreferences("ap_preferences", 0);
        assertEquals("1.0.0", prefs.getString("tc_version", null));
        assertTrue(prefs.getBoolean("first_login", false));

        assertEquals("{\"apk_version\":\"1.0.0\"}", mobileServer.await(2005, 3000).json);
        assertEquals("{\"apk_version\":\"1.0.0\"}", mobileServer.await(105, 3000).json);

        String sdk = "";
        for (int i = 0; i < 50 && sdk.isEmpty(); i++) {
            Thread.sleep(100);
            sdk = PhoneUtils.loadPropertyFromFile("test", RuntimeConfig.confPath, "SDK_INT");
        }
        assertEquals("35", sdk);
        assertEquals("0", PhoneUtils.loadPropertyFromFile("test", RuntimeConfig.confPath, "INIT_OVER"));
        assertEquals("1.0.0", PhoneUtils.loadPropertyFromFile("test", RuntimeConfig.confPath, "TC_APK_VERSION"));
        assertEquals("127.0.0.1", PhoneUtils.loadPropertyFromFile("test", RuntimeConfig.confPath, "CTL_TOHOST"));

        List<String> services = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains("com.lornevan.totalcontrol.USBService"));
        assertTrue(services.toString(), services.contains("com.lornevan.totalcontrol.ap.service.DaemonService"));

        int before = MaApplication.activeCount;
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(before + 1, MaApplication.activeCount);

        ConnectionManager viewer = ConnectionManager.getInstance(app);
        assertTrue(viewer.controlServer.isAlive());
        assertTrue(viewer.screenServer.isAlive());
    }

    /** Job 2: a shell command with no Mobile Server link goes out on the native path as command 133. */
    @Test
    public void shellCommandGoesToNativeHelperAsCommand133() throws Exception {
        RuntimeEnvironment.getApplication();
        int inputPort = RuntimeConfig.inputPort;
        try (DatagramSocket helper = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             DatagramSocket agent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            RuntimeConfig.inputPort = helper.getLocalPort();
            RuntimeConfig.socket = agent;
            RuntimeConfig.address = InetAddress.getByName("127.0.0.1");
            helper.setSoTimeout(3000);
            MaApplication.executeCommand(1, 23, false, 5000L, "pm grant x");
            DatagramPacket datagram = new DatagramPacket(new byte[1024], 1024);
            helper.receive(datagram);
            ByteBuffer b = ByteBuffer.wrap(datagram.getData(), 0, datagram.getLength());
            assertEquals(1380142419, b.getInt());
            b.getInt();
            assertEquals(8 + 8 + 10, b.getInt());
            assertEquals(133, b.getInt());
            assertEquals(23, b.getInt());
            assertEquals(5000, b.getInt());
            assertEquals(10, b.getInt());
            byte[] text = new byte[10];
            b.get(text);
            assertEquals("pm grant x", new String(text, "UTF-8"));
        } finally {
            RuntimeConfig.inputPort = inputPort;
            RuntimeConfig.socket = null;
            RuntimeConfig.address = null;
        }
    }
}
