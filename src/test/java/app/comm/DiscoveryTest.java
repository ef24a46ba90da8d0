package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.DeviceUtil;

import com.lornevan.totalcontrol.ap.service.DaemonService;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The LAN discovery (UDP 11032) and viewer discovery (UDP 5559) responders that DaemonService starts. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /** A control socket another test left running holds the fixed ports. */
    @Before
    public void stopLeftovers() throws Exception {
        Peer.stop(MaApplication.controlSocket);
    }

    @Test
    public void lanDiscoveryIsAnsweredTwiceAndOtherProductsNot() throws Exception {
        ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class).create();
        try (DatagramSocket pc = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            pc.setSoTimeout(500);
            byte[] other = "{\"product_name\":\"other\"}".getBytes();
            byte[] ask = "{\"product_name\":\"total_control\",\"n\":1}".getBytes();
            InetAddress local = InetAddress.getByName("127.0.0.1");
            for (int i = 0; i < 10; i++) {
                pc.send(new DatagramPacket(other, other.length, local, 11032));
                pc.send(new DatagramPacket(ask, ask.length, local, 11032));
                try {
                    JSONObject first = receive(pc);
                    assertEquals(1, first.getInt("n"));
                    assertEquals(DeviceUtil.loadSerialNumber(), first.getString("imei"));
                    assertTrue(first.has("password"));
                    assertEquals(first.toString(), receive(pc).toString());
                    return;
                } catch (java.net.SocketTimeoutException e) {
                    // not bound yet: ask again
                }
            }
            throw new AssertionError("no discovery answer");
        } finally {
            service.destroy();
            Peer.stop(MaApplication.controlSocket);
        }
    }

    @Test
    public void aViewerIsToldThisPhonesAddressOnPort6000() throws Exception {
        ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class).create();
        try (DatagramSocket viewer = new DatagramSocket(6000, InetAddress.getByName("127.0.0.1"))) {
            viewer.setSoTimeout(1000);
            byte[] ask = "tc-viewer:127.0.0.1".getBytes();
            for (int i = 0; i < 5; i++) {
                viewer.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("127.0.0.1"), 5559));
                try {
                    String[] reply = receiveText(viewer).split("&");
                    assertEquals("NULL", reply[0]);
                    assertEquals(DeviceUtil.getBrandModel(), reply[2]);
                    assertEquals(DeviceUtil.loadSerialNumber(), reply[3]);
                    return;
                } catch (java.net.SocketTimeoutException e) {
                    // not bound yet: ask again
                }
            }
            throw new AssertionError("no viewer discovery answer");
        } finally {
            service.destroy();
            Peer.stop(MaApplication.controlSocket);
        }
    }

    private static JSONObject receive(DatagramSocket socket) throws Exception {
        return new JSONObject(receiveText(socket));
    }

    private static String receiveText(DatagramSocket socket) throws Exception {
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }
}
