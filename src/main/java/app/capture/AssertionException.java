package app.capture;

import android.app.Application;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import app.accessibility2.TextLengthCheck;

import java.util.List;

/**
 * Reads the screen size, picks the preview size nearest to the screen's shape and sets focus and
 * flash on the camera.
 */
public final class AssertionException {

	public final Application context;
	/** Whether the exposure is adjusted with the torch (the scan screen's NEED_EXPOSURE). */
	public final boolean exposure;
	public Point screenResolution;
	public Point cameraResolution;

	public AssertionException(Application context, boolean exposure) {
		this.context = context;
		this.exposure = exposure;
	}

	public void initFromCameraParameters(TextLengthCheck camera) {
		Display display = ((WindowManager) context.getSystemService(Application.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenResolution = size;
		cameraResolution = findBestPreviewSize(camera.device.getParameters(), size);
	}

	public void setDesiredCameraParameters(TextLengthCheck camera, boolean safeMode) {
		Camera.Parameters parameters = camera.device.getParameters();
		if (parameters == null) {
			return;
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		if (!safeMode) {
			setTorch(parameters, false, safeMode);
		}
		if (cameraResolution != null) {
			parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		}
		camera.device.setParameters(parameters);
		camera.device.setDisplayOrientation(90);
	}

	public void setTorch(Camera.Parameters parameters, boolean on, boolean safeMode) {
		List<String> modes = parameters.getSupportedFlashModes();
		String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		if (modes == null || modes.contains(mode)) {
			parameters.setFlashMode(mode);
		}
	}

	/** The supported preview size (landscape, as the sensor gives it) nearest to the screen's shape. */
	private static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
		Camera.Size preview = parameters.getPreviewSize();
		Point best = preview == null ? null : new Point(preview.width, preview.height);
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null || screen.x == 0 || screen.y == 0) {
			return best;
		}
		double screenRatio = (double) Math.max(screen.x, screen.y) / Math.min(screen.x, screen.y);
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			if (size.width * size.height < 480 * 320) {
				continue;
			}
			double diff = Math.abs((double) size.width / size.height - screenRatio);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = new Point(size.width, size.height);
			}
		}
		return best;
	}
}
