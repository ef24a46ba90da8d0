package app.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.Tap;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.viewer.activity.HelpActivity;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteFragmentTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void getsItsCodeAndAnnouncesItselfToThePcTheServerNames() throws Exception {
        VendorServer server = new VendorServer();
        server.trustIt();
        server.start(3000, 3001);
        try (ServerSocket pc = new ServerSocket();
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            pc.setReuseAddress(true);
            pc.bind(new InetSocketAddress("127.0.0.1", 11013));
            udp.setSoTimeout(8000);
            server.addPc("135790", "{PC-1}", "office", "127.0.0.1", "pw");

            MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
            app.enabledFlag = false;
            app.prefs.edit().putString("PC_CONNECT_CODE", "135790").commit();
            ContainerActivityGroup a = Robolectric.buildActivity(ContainerActivityGroup.class).setup().get();
            RuntimeConfig.dataPort = udp.getLocalPort();
            a.findViewById(R.id.lin_remote).performClick();
            RemoteFragment f = a.remoteFragment;
            await(() -> f.mobileCode.getText().toString().equals(server.mobileCode));
            assertEquals("135790", f.mobileCodeInput.getText().toString());
            // The code shows at first; the first press of the show/hide button masks it.
            f.btnShowCode.performClick();
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, f.mobileCode.getInputType());
            // A refresh shows the new code the server made for it.
            String first = server.mobileCode;
            f.btnRefresh.performClick();
            await(() -> !first.equals(server.mobileCode) && f.mobileCode.getText().toString().equals(server.mobileCode));

            // The server's "connect" push makes the phone find the PC and announce itself to it.
            String udid = DeviceUtil.loadSerialNumber();
            await(() -> server.phones.containsKey(udid) && server.sockets.containsKey(udid));
            assertTrue(server.push(udid, new JSONObject().put("type", "connect").put("udid", udid)));
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            udp.receive(packet);
            JSONObject hello = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            assertEquals("\\PC-1/", hello.getString("pc_serial_number"));
            assertEquals("pw", hello.getString("connect_password"));
            assertEquals(udid, hello.getString("imei"));
            assertTrue(server.requests.contains("GET /api/data/mobile/als/" + udid));
            a.finish();
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutTheServerNoCodeIsStoredAndAPauseBeforeTheConnectionIsMadeIsClean() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.enabledFlag = false;
        ActivityController<ContainerActivityGroup> controller = Robolectric.buildActivity(ContainerActivityGroup.class).setup();
        controller.get().findViewById(R.id.lin_remote).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RemoteFragment f = controller.get().remoteFragment;
        new ConnectRunnable(f, 0).run();
        assertFalse(app.prefs.contains("MOBILE_CONNECT_CODE"));

        f.mRemoteConnectionHelper = null;
        f.connectThread = new ConnectThread(f, 2);
        controller.pause();
        assertNull(f.connectThread);
    }

    @Test
    public void theViewerTabsConnectAnnouncesThePhoneWithItsPasswordToThePcAtTheAddress() throws Exception {
        try (DatagramSocket udp = new DatagramSocket(11011, InetAddress.getByName("127.0.0.1"))) {
            udp.setSoTimeout(8000);
            MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
            app.enabledFlag = false;
            ContainerActivityGroup a = Robolectric.buildActivity(ContainerActivityGroup.class).setup().get();
            a.findViewById(R.id.lin_viewer).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ViewerConnectFragment f = a.viewerFragment;
            f.ipInput.setText("127.0.0.1");
            f.passwordInput.setText("pw");
            f.connectButton.performClick();
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            udp.receive(packet);
            JSONObject hello = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            assertEquals("pw", hello.getString("connect_password"));
            assertEquals(DeviceUtil.loadSerialNumber(), hello.getString("imei"));
            a.finish();
        }
    }

    @Test
    public void aTapOnTheViewerTabsHelpImageOpensTheHelpPage() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.enabledFlag = false;
        ContainerActivityGroup a = Robolectric.buildActivity(ContainerActivityGroup.class).setup().get();
        a.findViewById(R.id.lin_viewer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Tap.on(a.viewerFragment.helpImage);
        assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.finish();
    }
}
