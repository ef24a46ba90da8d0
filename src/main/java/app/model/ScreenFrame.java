package app.model;

/**
 * One frame read from the viewer screen-data socket: the seven header ints and the frame data
 * (null when the header says length 0).
 */
public final class ScreenFrame {

	public final int deviceWidth;
	public final int deviceHeight;
	public final int width;
	public final int height;
	public final int rotateAngle;
	public final int frameType;
	public final byte[] data;

	public ScreenFrame(int deviceWidth, int deviceHeight, int width, int height, int rotateAngle,
			int frameType, byte[] data) {
		this.deviceWidth = deviceWidth;
		this.deviceHeight = deviceHeight;
		this.width = width;
		this.height = height;
		this.rotateAngle = rotateAngle;
		this.frameType = frameType;
		this.data = data;
	}
}
