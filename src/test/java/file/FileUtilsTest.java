package file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.accessibility.AccessibilityUtils;
import app.comm.ControlSocket;
import app.config.RuntimeConfig;
import app.model.Packet;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class FileUtilsTest {

	private static String send(ControlSocket socket, int command, JSONObject body) throws Exception {
		byte[] text = URLEncoder.encode(body.toString(), "UTF-8").getBytes();
		byte[] payload = new byte[4 + text.length];
		System.arraycopy(AccessibilityUtils.intToBytes(text.length), 0, payload, 0, 4);
		System.arraycopy(text, 0, payload, 4, text.length);
		socket.handleCommand(null, new Packet(payload, command, 0));
		Packet reply = socket.sendQueue.poll();
		assertEquals(command, reply.command);
		return URLDecoder.decode(new String(reply.payload, 4, reply.payload.length - 4, "UTF-8"), "UTF-8");
	}

	@Test
	public void thePcListsAndCopiesAFolderOnSharedStorage() throws Exception {
		File dir = new File(RuntimeConfig.path("/sdcard/fm/docs"));
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "a.txt"))) {
			w.write("hello");
		}
		// A socket left by an earlier test holds that test's application.
		MaApplication.controlSocket = null;
		ControlSocket socket = ControlSocket.getInstance((MaApplication) RuntimeEnvironment.getApplication(), null);

		JSONArray list = new JSONArray(send(socket, FileUtils.CMD_LIST, new JSONObject().put("path", dir.getPath())));
		assertEquals(1, list.length());
		assertEquals("a.txt", list.getJSONObject(0).getString("name"));
		assertEquals(5, list.getJSONObject(0).getLong("size"));

		// A sibling whose name starts with the folder's is a copy; a folder inside it is refused (6).
		String copy = RuntimeConfig.path("/sdcard/fm/docs2");
		assertEquals("{\"result\":0}", send(socket, FileUtils.CMD_COPY, new JSONObject().put("path", dir.getPath()).put("dest", copy)));
		assertTrue(new File(copy, "a.txt").isFile());
		assertEquals("{\"result\":6}", send(socket, FileUtils.CMD_COPY, new JSONObject().put("path", dir.getPath()).put("dest", dir.getPath() + "/sub")));
		// A private path is handed to the shell side instead (result 3).
		assertEquals("{\"result\":3}", send(socket, FileUtils.CMD_CREATE, new JSONObject().put("path", "/data/local/tmp/x").put("type", 1)));
	}
}
