package com.lornevan.totalcontrol.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;

import app.input.InputCompat;
import app.model.Packet;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.viewer.dialog.ConfirmDialog;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import viewer.socket.ConnectionManager;
import viewer.socket.ControlSocketServer;
import viewer.socket.ControlSocketServerTest;
import viewer.socket.ScreenDataSocketServerTest;

/** The viewer screen decodes the frames of 11020 and sends touches and keys on 11021. */
@RunWith(RobolectricTestRunner.class)
public class RenderSurfaceActivityTest {

	private ControlSocketServer started;

	@After
	public void restore() {
		ShadowMediaCodec.clearCodecs();
		if (started != null) {
			ConnectionManager.getInstance(null).controlServer = started;
		}
	}

	static JSONObject json(Packet packet) throws Exception {
		return new JSONObject(URLDecoder.decode(new String(packet.payload), "utf-8"));
	}

	@Test
	public void framesReachTheDecoderAndTouchesAndKeysAreSent() throws Exception {
		final ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096,
				(in, out) -> {
					synchronized (decoded) {
						while (in.hasRemaining()) decoded.write(in.get());
					}
				}));
		ConnectionManager manager = ConnectionManager.getInstance(RuntimeEnvironment.getApplication());
		manager.configFrame = null;
		manager.keyFrame = null;
		started = manager.controlServer;
		// A server that is not started keeps what the screen sends in its queue.
		manager.controlServer = new ControlSocketServer(RuntimeEnvironment.getApplication());

		ActivityController<RenderSurfaceActivity> controller = Robolectric.buildActivity(RenderSurfaceActivity.class).setup();
		RenderSurfaceActivity screen = controller.get();
		screen.surface = new Surface(new SurfaceTexture(0));
		screen.surfaceChanged(screen.surfaceView.getHolder(), 0, 480, 640);
		shadowOf(Looper.getMainLooper()).idle();

		try (SocketChannel peer = ControlSocketServerTest.connect(11020)) {
			ScreenDataSocketServerTest.frame(peer, 7, 0, new byte[0]);
			byte[] data = {0, 0, 0, 1, 0x41, 9, 8, 7};
			// The first frame sets the picture size and makes the decoder; the next are decoded.
			ScreenDataSocketServerTest.frame(peer, 1080, 0, data);
			for (int i = 0; i < 150 && screen.decoder == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull(screen.decoder);
			ScreenDataSocketServerTest.frame(peer, 1080, 0, data);
			for (int i = 0; i < 150 && decoded.size() == 0; i++) Thread.sleep(20);
			synchronized (decoded) {
				assertEquals(new String(data, "ISO-8859-1"), decoded.toString("ISO-8859-1"));
			}
		}

		long now = SystemClock.uptimeMillis();
		screen.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
		Packet touch = manager.controlServer.commandQueue.poll();
		assertEquals(2006, touch.command);
		assertEquals(2, json(touch).getInt("eventType"));
		assertEquals(480, json(touch).getInt("width"));

		screen.findViewById(R.id.btn_home).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
		Packet key = manager.controlServer.commandQueue.poll();
		assertEquals(2014, key.command);
		assertEquals(65360, json(key).getInt("eventValue"));
		assertTrue(manager.controlServer.commandQueue.isEmpty());
		controller.pause().stop().destroy();
	}

	@Test
	public void textTypedInTheDirectTypingModeReachesThePc() throws Exception {
		try (SocketChannel pc = ControlSocketServerTest.connect(11021)) {
			ControlSocketServerTest.send(pc, 2018, "{\"product_id\":7}");
			assertEquals(2000, InputCompat.readPacket("test", pc).command);
			RenderSurfaceActivity screen = Robolectric.buildActivity(RenderSurfaceActivity.class).setup().get();
			screen.findViewById(R.id.btn_switch_input).performClick();
			screen.hiddenEdit.getText().append("hi");
			for (int i = 0; i < 100 && pc.socket().getInputStream().available() == 0; i++) Thread.sleep(50);
			assertTrue("the text is sent", pc.socket().getInputStream().available() > 0);
			Packet text = InputCompat.readPacket("test", pc);
			assertEquals(2010, text.command);
			assertEquals(1, json(text).getInt("inputType"));
			assertEquals("hi", json(text).getString("inputString"));
		}
	}

	@Test
	public void theExitItemAsksFirstAndOnlyADisconnectSends2012() throws Exception {
		ConnectionManager manager = ConnectionManager.getInstance(RuntimeEnvironment.getApplication());
		started = manager.controlServer;
		manager.controlServer = new ControlSocketServer(RuntimeEnvironment.getApplication());
		RenderSurfaceActivity screen = Robolectric.buildActivity(RenderSurfaceActivity.class).setup().get();
		// Menu order: groups, devices, exit, JS record, about.
		screen.floatController.items.get(2).imageView.performClick();
		ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(10, ask.requestCode);
		assertEquals(ConfirmDialog.class.getName(), ask.intent.getComponent().getClassName());

		shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(manager.controlServer.commandQueue.isEmpty());

		ConfirmDialog dialog = Robolectric.buildActivity(ConfirmDialog.class, ask.intent).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertEquals(2012, manager.controlServer.commandQueue.poll().command);
		assertTrue(screen.isFinishing());
		assertEquals(ContainerActivityGroup.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
