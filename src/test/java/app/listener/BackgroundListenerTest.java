package app.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import app.comm.Peer;
import app.model.Packet;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The UDP 13012 listener makes the app connect back to the PC, which asks 3, 5 and 7. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundListenerTest {

    /** A control socket another test left running holds the fixed ports. */
    @Before
    public void stopLeftovers() throws Exception {
        Peer.stop(MaApplication.controlSocket);
    }

    @Test
    public void aBroadcastMakesTheAppConnectBackAndServeThePc() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        BackgroundListener listener = new BackgroundListener();
        listener.context = app;
        listener.start();
        try (ServerSocket pcServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                DatagramSocket udp = new DatagramSocket()) {
            pcServer.setSoTimeout(500);
            byte[] hello = new Packet(Peer.body("{\"port\":" + pcServer.getLocalPort() + "}"), 1, 0).toBytes();
            java.net.Socket back = null;
            for (int i = 0; i < 10 && back == null; i++) {
                udp.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), 13012));
                try {
                    back = pcServer.accept();
                } catch (java.net.SocketTimeoutException e) {
                    // the listener is still binding
                }
            }
            try (Peer pc = new Peer(back)) {
                pc.send(5, 0, "{\"data\":\"pw-42\"}");
                assertEquals("success", Peer.json(pc.read()).getString("data"));
                pc.send(3, 0, null);
                Packet info = pc.read();
                assertEquals(4, info.command);
                JSONObject phone = Peer.json(info);
                assertEquals("pw-42", phone.getString("password"));
                assertEquals(1, phone.getInt("mode"));

                String chunk = Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP);
                pc.send(7, 0, new JSONObject().put("fileName", "up/a.txt").put("totalSize", 5).put("offset", 0).put("fileData", chunk).toString());
                Packet done = pc.read();
                assertEquals(8, done.command);
                assertEquals(0, done.subReserved);
                assertFalse(Peer.json(done).has("fileData"));
                assertEquals("hello", new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "up/a.txt").toPath())));

                pc.send(7, 0, new JSONObject().put("fileName", "../b.txt").put("totalSize", 1).put("offset", 0).put("fileData", chunk).toString());
                assertEquals(-1, pc.read().subReserved);
            }
        } finally {
            listener.stopped = true;
            BackgroundListener.socket.close();
            listener.join(3000);
        }
    }
}
