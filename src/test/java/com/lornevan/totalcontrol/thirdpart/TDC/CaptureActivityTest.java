package com.lornevan.totalcontrol.thirdpart.TDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lornevan.totalcontrol.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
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
	public void aScannedIpCodeProbesThePcOnPort11013() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// The extras ContainerActivityGroup.startCodeScan sends.
		Bundle settings = new Bundle();
		settings.putBoolean("NEED_BEEP", true);
		settings.putBoolean("NEED_VIBRATION", true);
		settings.putBoolean("NEED_EXPOSURE", false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
				.putExtra("SETTING_BUNDLE", settings);
		try (ServerSocket pc = new ServerSocket(11013, 5, InetAddress.getByName("127.0.0.1"))) {
			pc.setSoTimeout(5000);
			CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
			activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
			Camera camera = activity.cameraManager.camera.device;
			assertTrue(shadowOf(camera).isPreviewing());

			shadowOf(camera).invokePreviewCallback(frame("pc-1,127.0.0.1"));
			long end = System.currentTimeMillis() + 5000;
			while (activity.beepManager.player.isPlaying() == false && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue("the decoded code beeps", activity.beepManager.player.isPlaying());
			// ScanResultTask (mode 1) probes the scanned address.
			try (Socket probe = pc.accept()) {
				assertNotNull(probe);
			}
			activity.finish();
		}
	}

	@Test
	public void otherCodesGoToTheWaitingScreen() {
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).create().get();
		activity.handleDecode("{\"ip\":\"127.0.0.1\",\"device_id\":\"pc\",\"type\":\"PROJECTION\"}");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.lornevan.totalcontrol.ap.activity.ConnectionWaitActivity", next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("wait_code", 0));
		assertTrue(activity.isFinishing());
	}
}
