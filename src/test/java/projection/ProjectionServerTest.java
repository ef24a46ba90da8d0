package projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Looper;

import app.comm.ControlSocket;
import app.model.Packet;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The PC's mirroring command, the 11003 handshake, the H.264 packets with their 52-byte
 * headers, and a key frame after the PC's 288.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectionServerTest {

    /** A projection as the system hands it after consent; only its display calls are used. */
    static MediaProjection projection(Context context) {
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
                });
        return new MediaProjection(context, impl);
    }

    @After
    public void stop() {
        ProjectionServerConnection.getInstance(null).stopServer();
        ShadowMediaCodec.clearCodecs();
    }

    static byte[] read(DataInputStream in) throws Exception {
        byte[] header = new byte[52];
        in.readFully(header);
        int length = ByteBuffer.wrap(header, 44, 4).getInt();
        byte[] packet = new byte[52 + length];
        System.arraycopy(header, 0, packet, 0, 52);
        in.readFully(packet, 52, length);
        return packet;
    }

    /** Queues one encoded unit as if the screen had produced it. */
    static void encode(MediaCodec codec, byte[] unit, int flags) {
        int index = codec.dequeueInputBuffer(2000000);
        codec.getInputBuffers()[index].put(unit);
        codec.queueInputBuffer(index, 0, unit.length, 1234, flags);
    }

    @Test
    public void aClientGetsTheHeaderThenFramesAndAKeyFrameOn288() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> out.put(in)));
        ProjectionServerConnection psc = ProjectionServerConnection.getInstance(app);
        psc.resultCode = -1;
        psc.resultIntent = new Intent();
        psc.mediaProjection = projection(app);

        ControlSocket control = new ControlSocket(app, null);
        byte[] body = URLEncoder.encode("{\"encode_type\":1}", "UTF-8").getBytes();
        ByteBuffer command = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body);
        control.handleCommand(null, new Packet(command.array(), ControlSocket.CMD_PROJECTION, 0));
        assertEquals(1, psc.encodeType);

        Socket pc = null;
        for (int i = 0; i < 60 && pc == null; i++) {
            try {
                pc = new Socket("127.0.0.1", 11003);
            } catch (java.net.ConnectException e) {
                Thread.sleep(50);
            }
        }
        try (Socket client = pc) {
            client.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] syn = new byte[20];
            System.arraycopy("EXRS SYN".getBytes("US-ASCII"), 0, syn, 4, 8);
            out.write(syn);
            byte[] ack = new byte[20];
            in.readFully(ack);
            assertEquals("ACK", new String(ack, 9, 3, "US-ASCII"));
            out.write(new byte[20]);

            byte[] status = read(in);
            assertEquals(7, status[0]);
            assertEquals(6, status[5]);
            assertEquals(1, status[10]);
            assertEquals(52, status.length);

            ScreenMirrorEncoder encoder = ScreenMirrorEncoder.getInstance(app);
            assertNotNull(encoder.mediaCodec);
            byte[] config = {0, 0, 0, 1, 0x67, 0x42};
            encode(encoder.mediaCodec, config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            byte[] first = read(in);
            assertEquals(2, first[7]);
            assertEquals(1234L, ByteBuffer.wrap(first, 12, 8).getLong());
            assertEquals(encoder.encodeInfo.videoWidth, ByteBuffer.wrap(first, 28, 4).getInt());
            assertEquals(0x42, first[57]);

            // MRCP 288: magic, version, reserved, body length; body: command, response.
            ByteBuffer request = ByteBuffer.allocate(20).putInt(0x52435053).putShort((short) 1).putShort((short) 0)
                    .putInt(8).putInt(288).putInt(0);
            out.write(request.array());
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            byte[] key = {0, 0, 0, 1, 0x65, 7};
            encode(encoder.mediaCodec, key, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            byte[] frame = read(in);
            assertEquals(1, frame[7]);
            assertEquals(key.length, ByteBuffer.wrap(frame, 44, 4).getInt());
        }
    }
}
