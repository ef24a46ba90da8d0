package app.accessibility2;

import android.hardware.Camera;

/** An opened camera with its index, facing (1 back, 2 front) and sensor orientation. */
public final class TextLengthCheck {

	public final int index;
	public final Camera device;
	public final int facing;
	public final int orientation;

	public TextLengthCheck(int index, Camera device, int facing, int orientation) {
		this.index = index;
		this.device = device;
		this.facing = facing;
		this.orientation = orientation;
	}
}
