package viewer.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.input.InputCompat;
import app.model.DeviceInfo;
import app.model.Packet;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The viewer control server on 11021 that the program start runs. */
@RunWith(RobolectricTestRunner.class)
public class ControlSocketServerTest {

	/** The server that MaApplication started, once it accepts connections. */
	static ControlSocketServer server() throws Exception {
		ControlSocketServer server = ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).controlServer;
		assertNotNull(server);
		return server;
	}

	public static SocketChannel connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
				channel.socket().setSoTimeout(5000);
				return channel;
			} catch (java.net.ConnectException e) {
				if (i > 60) throw e;
				Thread.sleep(50);
			}
		}
	}

	public static void send(SocketChannel channel, int command, String json) throws Exception {
		byte[] payload = json == null ? null : URLEncoder.encode(json, "UTF-8").getBytes();
		ByteBuffer buf = ByteBuffer.wrap(new Packet(payload, command, 0).toBytes());
		while (buf.hasRemaining()) channel.write(buf);
	}

	static JSONObject json(Packet packet) throws Exception {
		return new JSONObject(URLDecoder.decode(new String(packet.payload), "utf-8"));
	}

	@Test
	public void aHandshakeGetsTheListRequestAndTheListAndTouchesFollow() throws Exception {
		ControlSocketServer server = server();
		try (SocketChannel pc = connect(11021)) {
			send(pc, 2018, "{\"product_id\":7}");
			assertEquals(2000, InputCompat.readPacket("test", pc).command);

			send(pc, 2001, "{\"currentDevice\":\"S2\",\"currentSelectedGroup\":\"g\",\"devices\":["
					+ "{\"deviceSerialNumber\":\"S1\",\"deviceName\":\"one\"},{\"deviceSerialNumber\":\"S2\",\"deviceName\":\"two\"}],"
					+ "\"groups\":[\"g\"]}");
			ConnectionManager manager = ConnectionManager.getInstance(null);
			for (int i = 0; i < 150 && manager.selectionInfo == null; i++) Thread.sleep(20);
			assertEquals("S2", manager.selectionInfo.currentDevice);
			assertEquals("two", ((ArrayList<DeviceInfo>) manager.selectionInfo.devices).get(1).name);

			manager.sendTouchEvent(2, 10f, 20f, 100, 200);
			Packet touch = InputCompat.readPacket("test", pc);
			assertEquals(2006, touch.command);
			assertEquals(2, json(touch).getInt("eventType"));
			assertEquals(200, json(touch).getInt("height"));
		}
	}

	@Test
	public void aConnectionWithoutHandshakeIsClosedAfterOneSecond() throws Exception {
		server();
		try (SocketChannel pc = connect(11021)) {
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			assertEquals(-1, pc.socket().getInputStream().read());
		}
	}
}
