package app.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.config.RuntimeConfig;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** A PC audio client with product_id 7 gets the recorded PCM at the rate it asked for. */
@RunWith(RobolectricTestRunner.class)
public class AudioServerTest {

    @After
    public void stop() {
        ShadowAudioRecord.clearSource();
        if (AudioRecorderThread2.instance != null) {
            AudioRecorderThread2.instance.exit2();
        }
    }

    static void request(OutputStream out, String json) throws Exception {
        byte[] body = json.getBytes("UTF-8");
        out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
        out.flush();
    }

    @Test
    public void theClientGetsLengthPrefixedPcmFrames() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) audioData[offsetInBytes + i] = (byte) i;
                return sizeInBytes;
            }
        });
        try (ServerSocket free = new ServerSocket(0)) {
            RuntimeConfig.eventPort = free.getLocalPort();
        }
        AudioRecorderThread2 server = AudioRecorderThread2.ensureStarted(app);
        Socket pc = null;
        for (int i = 0; i < 60 && pc == null; i++) {
            try {
                pc = new Socket("127.0.0.1", RuntimeConfig.eventPort);
            } catch (java.net.ConnectException e) {
                Thread.sleep(50);
            }
        }
        try (Socket client = pc) {
            client.setSoTimeout(5000);
            request(client.getOutputStream(), "{\"product_id\":7}");
            request(client.getOutputStream(), "{\"audio_bit\":44100}");
            DataInputStream in = new DataInputStream(client.getInputStream());
            int length = in.readInt();
            byte[] pcm = new byte[length];
            in.readFully(pcm);
            assertEquals(44100, server.audioRecord.getSampleRate());
            assertEquals(5, pcm[5]);
            assertEquals((byte) (length - 1), pcm[length - 1]);
        }
        // The next session records at the rate it asks for, even when it asks after its recorder started.
        Thread first = server.socketWriter;
        try (Socket client = new Socket("127.0.0.1", RuntimeConfig.eventPort)) {
            client.setSoTimeout(15000);
            request(client.getOutputStream(), "{\"product_id\":7}");
            for (int i = 0; i < 200 && server.socketWriter == first; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            request(client.getOutputStream(), "{\"audio_bit\":16000}");
            new DataInputStream(client.getInputStream()).readInt();
            assertEquals(16000, server.audioRecord.getSampleRate());
        }
    }
}
