package app.comm;

import static org.junit.Assert.assertEquals;

import app.audio.AudioRecorderThread2;

import com.lornevan.totalcontrol.root.MaApplication;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio-control reader (ClientReaderThread kind 1) of the PC's audio client. */
@RunWith(RobolectricTestRunner.class)
public class AudioControlReaderTest {

    @Test
    public void theRequestsSetTheRecordersStateAndTheEndIsSignalled() throws Exception {
        AudioRecorderThread2 recorder = new AudioRecorderThread2((MaApplication) RuntimeEnvironment.getApplication());
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            SocketChannel pc = SocketChannel.open(server.getLocalAddress());
            ClientReaderThread reader = new ClientReaderThread(recorder, server.accept(), 1);
            reader.start();
            send(pc, "{\"audio_bit\":48000}");
            send(pc, "{\"recorder_model\":2}");
            send(pc, "{\"play_flag\":1}");
            for (int i = 0; i < 100 && recorder.readyFlag[0] != 1; i++) Thread.sleep(20);
            assertEquals(48000, recorder.sampleRateRef[0]);
            assertEquals(48000, recorder.currentSampleRate);
            assertEquals(2, recorder.sessionIndex);
            assertEquals(1, recorder.readyFlag[0]);
            pc.close();
            reader.join(3000);
            assertEquals(2, recorder.readyFlag[0]);
        }
    }

    private static void send(SocketChannel channel, String json) throws Exception {
        byte[] body = json.getBytes("UTF-8");
        ByteBuffer buf = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body);
        buf.flip();
        while (buf.hasRemaining()) channel.write(buf);
    }
}
