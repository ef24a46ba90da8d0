package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import app.model.Packet;

import com.lornevan.totalcontrol.ap.service.SigmaIME;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.SocketTimeoutException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The AAI link on 11029 (TcpComServer and ClientReaderThread kind 0). */
@RunWith(RobolectricTestRunner.class)
public class TcpComServerTest {

    /** A control socket another test left running holds the fixed ports. */
    @Before
    public void stopLeftovers() throws Exception {
        Peer.stop(MaApplication.controlSocket);
    }

    @Test
    public void theAaiIsAnsweredAfterTheHandshake() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        SigmaIME.isShown = true;
        SigmaIME.imeAction = 6;
        TcpComServer server = new TcpComServer(app);
        server.start();
        try (Peer silent = Peer.connect(11029); Peer stranger = new Peer(11029); Peer aai = new Peer(11029)) {
            silent.socket.setSoTimeout(50);
            int end = 0;
            for (int i = 0; i < 60 && end != -1; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                try {
                    end = silent.socket.getInputStream().read();
                } catch (SocketTimeoutException e) {
                    // the handshake timeout is not posted yet
                }
            }
            assertEquals(-1, end);
            // Only the bootstrap on this phone (ApkSocketClient) connects: the port is not on the network.
            assertTrue(server.serverChannel.socket().getInetAddress().isLoopbackAddress());
            stranger.send(0, 0, "{\"product_id\":3}");
            assertEquals(-1, stranger.socket.getInputStream().read());

            aai.send(0, 0, "{\"product_id\":7}");
            aai.send(3, 0, null);
            Packet battery = aai.read();
            assertEquals(4, battery.command);
            assertEquals(60, Peer.json(battery).getInt("battery_property_capacity"));

            aai.send(1, 0, null);
            Packet ime = aai.read();
            assertEquals(2, ime.command);
            JSONObject state = Peer.json(ime);
            assertTrue(state.getBoolean("is_show"));
            assertEquals(6, state.getInt("ime_action"));

            aai.send(13, 2, null);
            aai.send(10, 1, null);
            aai.send(11, 0, null);
            Packet shot = aai.read();
            assertEquals(12, shot.command);
            assertEquals(0, shot.reserved);
            assertEquals(2, server.state);
            assertTrue(server.active);

            MaApplication.controlSocket = new ControlSocket(app, null);
            MaApplication.controlSocket.controlThread = server;
            MaApplication.sendCommand(2, "{\"is_show\":false}");
            assertFalse(Peer.json(aai.read()).getBoolean("is_show"));
        } finally {
            MaApplication.controlSocket = null;
            server.serverChannel.close();
        }
    }
}
