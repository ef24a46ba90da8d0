package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lornevan.totalcontrol.root.MaApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MobileServer;

/** The Mobile Server client (MobileServerConnection) against the stand-in on 11022. */
@RunWith(RobolectricTestRunner.class)
public class MobileServerConnectionTest {

    @Test
    public void itOpensWithItsRequestsAndHandlesTheServersCommands() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        ControlSocket control = new ControlSocket(app, null);
        MaApplication.controlSocket = control;
        MobileServerConnection connection = new MobileServerConnection(app, control);
        control.mobileServerThread = connection;
        try {
          try (MobileServer server = new MobileServer()) {
            connection.start();
            assertEquals(7, new JSONObject(server.await(0, 3000).json).getInt("product_id"));
            for (int request : new int[] {2007, 2001, 2031, 2037, 2029, 2047}) {
                assertNotNull("request " + request, server.await(request, 3000));
            }

            server.push(2038, 0, "{\"channel\":3}");
            server.push(2030, 0, "{\"ip_address\":\"10.0.0.9\"}");
            server.push(2032, 0, "{\"connected_mode\":5,\"connected_device_name\":\"pc-1\"}");
            server.push(2014, 0, null);
            MobileServer.Received screen = server.await(2013, 3000);
            assertTrue(new JSONObject(screen.json).has("screen_interactive_state"));
            assertEquals(3, control.screenChannel);
            assertEquals("10.0.0.9", connection.clientIp);
            assertEquals("pc-1", app.prefs.getString("connected_device_name", null));

            MaApplication.executeCommand(2, 41, true, 2000, "getprop ro.serialno");
            MobileServer.Received shell = server.await(2023, 3000);
            assertEquals(41, shell.subReserved);
            assertEquals("getprop ro.serialno", new JSONObject(shell.json).getString("cmd"));
          }
          connection.join(3000);
          assertFalse(connection.isSocketConnected());
          assertEquals(0, MaApplication.getListenerMode());
        } finally {
            MaApplication.controlSocket = null;
        }
    }
}
