package app.capture;

import android.graphics.Point;
import android.hardware.Camera;

/** Hands one preview frame (data, width, height) to the decoder that asked for it. */
public final class AccessibilityListener implements Camera.PreviewCallback {

	public final AssertionException configManager;
	public DecodeResultListener decodeListener;
	public int decodeMessage;

	public AccessibilityListener(AssertionException configManager) {
		this.configManager = configManager;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point resolution = configManager.cameraResolution;
		DecodeResultListener listener = decodeListener;
		if (resolution != null && listener != null) {
			listener.obtainMessage(decodeMessage, resolution.x, resolution.y, data).sendToTarget();
			decodeListener = null;
		}
	}
}
