package viewer.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The viewer screen-data server on 11020 that the program start runs. */
@RunWith(RobolectricTestRunner.class)
public class ScreenDataSocketServerTest {

	public static void frame(SocketChannel channel, int first, int frameType, byte[] data) throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(28 + data.length);
		buf.putInt(first).putInt(1080).putInt(320).putInt(240).putInt(0).putInt(frameType).putInt(data.length).put(data);
		buf.flip();
		while (buf.hasRemaining()) channel.write(buf);
	}

	@Test
	public void theHandshakeOpensTheScreenAndFramesAreRead() throws Exception {
		ScreenDataSocketServer server = ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).screenServer;
		assertNotNull(server);
		ConnectionManager.getInstance(null).keyFrame = null;
		try (SocketChannel peer = ControlSocketServerTest.connect(11020)) {
			frame(peer, 7, 0, new byte[0]);
			// The server keeps the context of the application that started it.
			ActivityThread thread = ReflectionHelpers.getField(((Application) server.context).getBaseContext(), "mMainThread");
			Intent started = null;
			for (int i = 0; i < 150 && started == null; i++) {
				Thread.sleep(20);
				started = ReflectionHelpers.callInstanceMethod(shadowOf(thread.getInstrumentation()), "getNextStartedActivity");
			}
			assertEquals(RenderSurfaceActivity.class.getName(), started.getComponent().getClassName());

			byte[] key = {0, 0, 0, 1, 0x65, 1, 2};
			frame(peer, 1080, 1, key);
			ConnectionManager manager = ConnectionManager.getInstance(null);
			for (int i = 0; i < 150 && manager.keyFrame == null; i++) Thread.sleep(20);
			assertArrayEquals(key, manager.keyFrame.data);
			assertEquals(240, manager.keyFrame.height);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
