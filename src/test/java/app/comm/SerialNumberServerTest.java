package app.comm;

import static org.junit.Assert.assertEquals;

import app.device.DeviceUtil;
import app.model.Packet;

import com.lornevan.totalcontrol.root.MaApplication;

import java.nio.channels.ServerSocketChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The serial-number server on 11031 (TaskThread kind 0, app.net.MessageTask 16). */
@RunWith(RobolectricTestRunner.class)
public class SerialNumberServerTest {

    /** A control socket another test left running holds the fixed ports. */
    @Before
    public void stopLeftovers() throws Exception {
        Peer.stop(MaApplication.controlSocket);
    }

    @Test
    public void request1143IsAnsweredWith1144AndTheSerial() throws Exception {
        TaskThread server = new TaskThread(0);
        server.start();
        try (Peer pc = Peer.connect(11031)) {
            pc.send(1142, 0, null);
            pc.send(1143, 0, null);
            Packet reply = pc.read();
            assertEquals(1144, reply.command);
            assertEquals(DeviceUtil.loadSerialNumber(), Peer.json(reply).getString("value"));
        } finally {
            server.stopped = true;
            ((ServerSocketChannel) server.target).close();
        }
    }
}
