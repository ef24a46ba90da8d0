package app.capture;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.thirdpart.TDC.CaptureActivity;

import java.util.EnumMap;
import java.util.Map;

/**
 * Runs on the scan screen's decode thread: decodes each preview frame it is given and tells the
 * screen whether a code was found.
 */
public final class DecodeResultListener extends Handler {

	private final CaptureActivity activity;
	private final MultiFormatReader reader = new MultiFormatReader();

	public DecodeResultListener(CaptureActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == R.id.quit) {
			getLooper().quit();
		}
	}

	private void decode(byte[] data, int width, int height) {
		// The preview frame is landscape; the screen is portrait, so the luminance plane is
		// turned a quarter clockwise before the framing rectangle is cut out of it.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotated[x * height + height - 1 - y] = data[y * width + x];
			}
		}
		Result result = null;
		Rect rect = activity.cameraManager.getFramingRectInPreview();
		PlanarYUVLuminanceSource source;
		if (rect != null && rect.right <= height && rect.bottom <= width) {
			source = new PlanarYUVLuminanceSource(rotated, height, width, rect.left, rect.top, rect.width(), rect.height(), false);
		} else {
			source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
		}
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame.
		} finally {
			reader.reset();
		}
		Handler screen = activity.handler;
		if (result != null) {
			Log.i("CaptureActivity", "decoded: " + result.getText());
			Message.obtain(screen, R.id.decode_succeeded, result.getText()).sendToTarget();
		} else {
			Message.obtain(screen, R.id.decode_failed).sendToTarget();
		}
	}
}
