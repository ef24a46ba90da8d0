package app.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.config.RuntimeConfig;
import app.model.Packet;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared-memory transport (SharedMemoryTransmitter, TaskThread kind 2). */
@RunWith(RobolectricTestRunner.class)
public class SharedMemoryTest {

    @Test
    public void commandsComeFromControl1AndRepliesGoToControl2() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        File dir = new File(RuntimeConfig.path("/data/local/tmp/tc"));
        dir.mkdirs();
        MappedByteBuffer[] maps = new MappedByteBuffer[2];
        String[] names = {"control_1", "control_2", "data_1", "data_2"};
        for (int i = 0; i < names.length; i++) {
            try (RandomAccessFile file = new RandomAccessFile(new File(dir, names[i]), "rw")) {
                file.setLength(0);
                file.setLength(10485760L);
                if (i < 2) {
                    maps[i] = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, 10485760L);
                }
            }
        }
        SharedMemoryTransmitter.instance = null;
        ControlSocket control = new ControlSocket(app, null);
        app.cachedName = null;
        try {
            control.startTransmitThread();
            String order = "{\"uid\":1,\"order_id\":\"abcdefabcdefabcdefabcdef\",\"env\":0}";
            byte[] command = new Packet(Peer.body(order), ControlSocket.CMD_ORDER, 0).toBytes();
            maps[0].put(0, (byte) 1);
            maps[0].putInt(5, command.length);
            maps[0].position(9);
            maps[0].put(command);
            maps[0].put(0, (byte) 2);
            for (int i = 0; i < 150 && app.cachedName == null; i++) Thread.sleep(20);
            assertEquals(order, app.cachedName);
            assertEquals(0, maps[0].get(0));

            Packet reply = new Packet(Peer.body("{\"error_code\":-14}"), 1168, 0);
            control.sendCommand(reply);
            assertEquals(2, maps[1].get(0));
            byte[] written = new byte[maps[1].getInt(5)];
            maps[1].position(9);
            maps[1].get(written);
            assertArrayEquals(reply.toBytes(), written);
        } finally {
            control.transmitThread.stopped = true;
            control.transmitThread.join(1000);
            SharedMemoryTransmitter.releaseAllResources();
            SharedMemoryTransmitter.instance = null;
        }
    }
}
