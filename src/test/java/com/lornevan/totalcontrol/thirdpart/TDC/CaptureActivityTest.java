package com.lornevan.totalcontrol.thirdpart.TDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.ConnectionWaitActivity;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.ap.activity.TCPConnectionErrorActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import app.device.DeviceUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class CaptureActivityTest {

	/** An NV21 preview frame (640x480) with a QR code of the text in the middle. */
	private static byte[] frame(String text) throws Exception {
		int w = 640, h = 480;
		byte[] data = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(data, (byte) 255);
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		int left = (w - qr.getWidth()) / 2, top = (h - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				if (qr.get(x, y))
					data[(top + y) * w + left + x] = 0;
		return data;
	}

	@Test
	public void aScannedIpCodeProbesThePcOnPort11013AndAnnouncesThePhoneToIt() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// The main screen's scan button opens the scanner (camera permission granted).
		MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
		app.enabledFlag = false;
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ContainerActivityGroup main = Robolectric.buildActivity(ContainerActivityGroup.class).setup().get();
		main.findViewById(R.id.lin_scan).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBundleExtra("SETTING_BUNDLE").getBoolean("NEED_BEEP"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		try (ServerSocket pc = new ServerSocket();
			 DatagramSocket udp = new DatagramSocket(11011, InetAddress.getByName("127.0.0.1"))) {
			pc.setReuseAddress(true);
			udp.setSoTimeout(8000);
			pc.bind(new InetSocketAddress("127.0.0.1", 11013));
			pc.setSoTimeout(5000);
			CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
			activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
			Camera camera = activity.cameraManager.camera.device;
			assertTrue(shadowOf(camera).isPreviewing());

			shadowOf(camera).invokePreviewCallback(frame("pc-1,127.0.0.1"));
			long end = System.currentTimeMillis() + 5000;
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			while (shadowOf(vibrator).getMilliseconds() == 0 && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertEquals("the decoded code vibrates", 200, shadowOf(vibrator).getMilliseconds());
			// ScanResultTask (mode 1) probes the scanned address.
			try (Socket probe = pc.accept()) {
				assertNotNull(probe);
			}
			// Then p_2 kind 5 announces this phone to the PC found, and the scanner closes.
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			udp.receive(packet);
			assertEquals(DeviceUtil.loadSerialNumber(),
					new JSONObject(new String(packet.getData(), 0, packet.getLength())).getString("imei"));
			for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void aCodeNamingNoReachablePcEndsOnTheErrorPage() throws Exception {
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).create().get();
		activity.handleDecode("{\"ip\":\"127.0.0.1\",\"device_id\":\"pc\",\"type\":\"PROJECTION\"}");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConnectionWaitActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("wait_code", 0));
		assertTrue(activity.isFinishing());

		// Nothing listens on 127.0.0.1:11013, so the waiting screen's probe opens the error page.
		ConnectionWaitActivity wait = Robolectric.buildActivity(ConnectionWaitActivity.class, next).setup().get();
		Intent error = null;
		long end = System.currentTimeMillis() + 8000;
		while (error == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			error = shadowOf(wait).getNextStartedActivity();
			Thread.sleep(20);
		}
		assertEquals(TCPConnectionErrorActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(-2, error.getIntExtra("error_code", 0));
	}
}
