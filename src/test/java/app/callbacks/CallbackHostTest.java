package app.callbacks;

import static org.junit.Assert.assertEquals;

import app.input.InputCompat;
import app.model.Packet;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Packets are read through the shared pool of 1 KiB buffers, which keeps at most 10. */
@RunWith(RobolectricTestRunner.class)
public class CallbackHostTest {

    @Test
    public void packetsAreReadThroughTheBufferPool() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
             SocketChannel client = SocketChannel.open(server.getLocalAddress());
             SocketChannel accepted = server.accept()) {
            client.write(ByteBuffer.wrap(new Packet("hi".getBytes(), 284, 7).toBytes()));
            Packet p = InputCompat.readPacket("test", accepted);
            assertEquals(284, p.command);
            assertEquals(7, p.subReserved);
            assertEquals("hi", new String(p.payload));
        }
        CallbackHost pool = CallbackHost.getInstance();
        List<ByteBuffer> taken = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            taken.add(pool.obtainBuffer());
        }
        for (ByteBuffer b : taken) {
            pool.releaseBuffer(b);
        }
        assertEquals(10, ((Queue<?>) pool.target).size());
    }
}
