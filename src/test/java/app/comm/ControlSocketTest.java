package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.config.RuntimeConfig;
import app.model.Packet;

import com.lornevan.totalcontrol.googlebill.ui.ActivityBill;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MobileServer;

/** The PC control port (ControlSocketThread mode 0, app.net.MessageTask 15), its dispatcher and send queue. */
@RunWith(RobolectricTestRunner.class)
public class ControlSocketTest {

    /** A control socket another test left running holds the fixed ports. */
    @Before
    public void stopLeftovers() throws Exception {
        Peer.stop(MaApplication.controlSocket);
    }

    @Test
    public void aPcOrderOpensTheBillScreenAndQueuedMessagesReachThePc() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        try (ServerSocket free = new ServerSocket(0)) {
            RuntimeConfig.controlPort = free.getLocalPort();
        }
        ControlSocket control = null;
        try (MobileServer mobileServer = new MobileServer()) {
            control = new ControlSocket(app, null);
            MaApplication.controlSocket = control;
            control.start();
            try (Peer pc = Peer.connect(RuntimeConfig.controlPort)) {
                JSONObject order = new JSONObject().put("uid", 5).put("order_id", "0123456789abcdef01234567").put("env", 1);
                pc.send(ControlSocket.CMD_ORDER, 0, order.toString());
                Intent bill = null;
                for (int i = 0; i < 100 && bill == null; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    bill = shadowOf(app).getNextStartedActivity();
                }
                assertEquals(order.toString(), app.cachedName);
                assertEquals(ActivityBill.class.getName(), bill.getComponent().getClassName());

                assertTrue(MaApplication.sendMessage(1168, "{\"error_code\":-1}"));
                Packet reply = pc.read();
                assertEquals(1168, reply.command);
                assertEquals(-1, Peer.json(reply).getInt("error_code"));
                assertTrue(control.isConnected());
            }
            for (int i = 0; i < 100 && control.isConnected(); i++) Thread.sleep(20);
            Thread.sleep(100);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            boolean skip = false;
            for (Intent intent : sent) skip |= "BROADCAST_TCP_SKIP_TO_MAIN_ACTIVITY".equals(intent.getAction());
            assertTrue(skip);
        } finally {
            Peer.stop(control);
        }
    }
}
