package com.lornevan.totalcontrol.thirdpart.TDC;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.lornevan.totalcontrol.R;

import app.capture.AmbientLightListener;
import app.capture.AutoFocusManager;
import app.capture.BeepManager;
import app.capture.CameraManager;
import app.capture.DecodeResultListener;
import app.capture.ScanResultTask;

import org.json.JSONObject;

/**
 * The QR scan screen. The starter passes SETTING_BUNDLE (NEED_BEEP, NEED_VIBRATION, NEED_EXPOSURE,
 * FLASHLIGHT_MODE, ORIENTATION_MODE). A decoded code is acted on here: a JSON code with "code" is
 * looked up on the vendor server (ScanResultTask mode 0), "x,ip1|ip2" connects to the first PC
 * that answers (mode 1), anything else goes to the waiting screen as SCAN_RESULT.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	public static final String ACTION_FINISH = "broadcast.action.finish.capture.activity";
	private static final String WAIT_ACTIVITY = "com.lornevan.totalcontrol.ap.activity.ConnectionWaitActivity";

	public CameraManager cameraManager;
	public ViewfinderView viewfinderView;
	public BeepManager beepManager;
	public AmbientLightListener ambientLightListener;
	public DecodeResultListener decodeHandler;
	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.what == R.id.decode_succeeded) {
				handleDecode((String) message.obj);
			} else if (message.what == R.id.decode_failed && cameraManager != null && decodeHandler != null) {
				cameraManager.requestPreviewFrame(decodeHandler);
			}
		}
	};
	private HandlerThread decodeThread;
	private boolean hasSurface;
	private boolean exposure;
	private SensorManager sensorManager;
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		Bundle settings = getIntent().getBundleExtra("SETTING_BUNDLE");
		if (settings == null) {
			settings = new Bundle();
		}
		exposure = settings.getBoolean("NEED_EXPOSURE", false);
		beepManager = new BeepManager(this, settings.getBoolean("NEED_BEEP", false), settings.getBoolean("NEED_VIBRATION", false));
		ambientLightListener = new AmbientLightListener(this);
		IntentFilter filter = new IntentFilter(ACTION_FINISH);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(finishReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraManager = new CameraManager(getApplication(), exposure);
		viewfinderView.setCameraManager(cameraManager);
		if (beepManager.playBeep) {
			beepManager.player = BeepManager.createPlayer(this);
		}
		if (exposure) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			if (light != null) {
				ambientLightListener.cameraManager = cameraManager;
				ambientLightListener.lightSensor = light;
				sensorManager.registerListener(ambientLightListener, light, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	private void initCamera(SurfaceHolder holder) {
		if (cameraManager.camera != null) {
			return;
		}
		try {
			cameraManager.openDriver(holder);
			Camera camera = cameraManager.camera.device;
			camera.startPreview();
			cameraManager.previewActive = true;
			cameraManager.autoFocusManager = new AutoFocusManager(camera);
			decodeThread = new HandlerThread("decode");
			decodeThread.start();
			decodeHandler = new DecodeResultListener(this, decodeThread.getLooper());
			cameraManager.requestPreviewFrame(decodeHandler);
		} catch (Exception e) {
			Log.e("CaptureActivity", "open camera:", e);
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (decodeHandler != null) {
			Message.obtain(decodeHandler, R.id.quit).sendToTarget();
			decodeHandler = null;
			decodeThread = null;
		}
		handler.removeMessages(R.id.decode_succeeded);
		handler.removeMessages(R.id.decode_failed);
		if (cameraManager.autoFocusManager != null) {
			cameraManager.autoFocusManager.stop();
			cameraManager.autoFocusManager = null;
		}
		if (cameraManager.camera != null && cameraManager.previewActive) {
			cameraManager.camera.device.stopPreview();
			cameraManager.previewActive = false;
		}
		cameraManager.closeDriver();
		beepManager.close();
		if (sensorManager != null) {
			sensorManager.unregisterListener(ambientLightListener);
			ambientLightListener.cameraManager = null;
			sensorManager = null;
		}
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	/** A code was read: beep or vibrate as asked, then act on its text. */
	public void handleDecode(String text) {
		if (beepManager.playBeep && beepManager.player != null) {
			beepManager.player.start();
		}
		if (beepManager.vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(200L);
			}
		}
		JSONObject json = null;
		try {
			json = new JSONObject(text);
		} catch (Exception e) {
			// Not a JSON code.
		}
		if (json != null && json.has("code")) {
			new Thread(new ScanResultTask(this, text, 0)).start();
		} else if (json == null && text.contains(",") && !text.contains("http")) {
			new Thread(new ScanResultTask(this, text, 1)).start();
		} else {
			Intent intent = new Intent().setClassName(this, WAIT_ACTIVITY);
			intent.putExtra("wait_code", 3);
			intent.putExtra("SCAN_RESULT", text);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
