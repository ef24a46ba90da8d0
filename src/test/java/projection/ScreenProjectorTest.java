package projection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.comm.TaskThread;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JPEG projector sends a status header, then each JPEG behind the same 52-byte header. */
@RunWith(RobolectricTestRunner.class)
public class ScreenProjectorTest {

    @Test
    public void theStatusHeaderThenAJpegReachTheClient() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        ScreenProjector projector = new ScreenProjector(app);
        projector.session = ProjectionServerConnection.getInstance(app);
        projector.frameHeader.quality = 80;
        projector.frameHeader.screenWidth = 1080;
        projector.frameHeader.screenHeight = 1920;
        projector.frameHeader.videoWidth = 720;
        projector.frameHeader.videoHeight = 1280;
        projector.frameHeader.rotation = 1;
        TaskThread sender = new TaskThread(projector);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket pc = new Socket("127.0.0.1", server.getLocalPort());
                Socket phone = server.accept()) {
            pc.setSoTimeout(5000);
            projector.socketClient = phone;
            projector.outputStream = phone.getOutputStream();
            projector.sendStream = new ByteArrayOutputStream();
            sender.start();
            DataInputStream in = new DataInputStream(pc.getInputStream());

            projector.sendResumeSuspendData(0, "test");
            byte[] status = new byte[52];
            in.readFully(status);
            assertEquals(7, status[0]);
            assertEquals(4, status[5]);
            assertEquals(80, status[8]);
            assertEquals(3, status[10]);
            assertEquals(1, status[11]);
            assertEquals(720, ByteBuffer.wrap(status, 28, 4).getInt());
            assertEquals(0, ByteBuffer.wrap(status, 44, 4).getInt());

            // A pause and a resume: the frames that follow say "resumed" in byte 4.
            projector.sendResumeSuspendData(1, "pause");
            in.readFully(status);
            assertEquals(1, status[4]);
            projector.sendResumeSuspendData(0, "resume");
            in.readFully(status);
            assertEquals(0, status[4]);

            byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
            synchronized (projector.notifyLock) {
                projector.sendStream.write(jpeg);
                projector.notifyLock.notifyAll();
            }
            byte[] header = new byte[52];
            in.readFully(header);
            assertEquals(4, header[5]);
            assertEquals(0, header[4]);
            assertEquals(jpeg.length, ByteBuffer.wrap(header, 44, 4).getInt());
            byte[] payload = new byte[jpeg.length];
            in.readFully(payload);
            assertArrayEquals(jpeg, payload);
        } finally {
            sender.stopped = true;
            sender.interrupt();
        }
    }
}
