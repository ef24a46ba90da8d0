package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MobileServer;

/** The one-shot senders (app.comm.MessageTask) and PermissionNoticeTask's close request. */
@RunWith(RobolectricTestRunner.class)
public class OneShotSenderTest {

    @Test
    public void noticesReachTheMobileServerAndTheEventService() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        ControlSocket control = new ControlSocket(app, null);
        MaApplication.controlSocket = control;
        try (MobileServer server = new MobileServer();
                ServerSocket events = new ServerSocket(11005, 1, InetAddress.getByName("127.0.0.1"))) {
            new MessageTask("3.2.1", 0).run();
            new MessageTask(null, 1).run();
            assertEquals("3.2.1", new JSONObject(server.await(2005, 3000).json).getString("apk_version"));
            assertEquals("null", new JSONObject(server.await(105, 3000).json).getString("apk_version"));

            USBService.connectionLock[0] = 0;
            new MessageTask("10.0.0.7", 2).run();
            try (Socket event = events.accept()) {
                InputStream in = event.getInputStream();
                assertEquals("10.0.0.7", new String(in.readAllBytes()));
            }
            assertEquals(1, USBService.connectionLock[0]);

            control.mobileServerThread = new MobileServerConnection(app, control);
            control.mobileServerThread.start();
            assertNotNull(server.await(2047, 3000));
            new PermissionNoticeTask(control, 0).run();
            assertNotNull(server.await(2009, 3000));
        } finally {
            if (control.mobileServerThread != null) {
                control.mobileServerThread.join(3000);
            }
            MaApplication.controlSocket = null;
        }
    }
}
