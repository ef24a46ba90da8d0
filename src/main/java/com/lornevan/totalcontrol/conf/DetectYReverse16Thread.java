package com.lornevan.totalcontrol.conf;

/**
 * Finds the Y direction in a 16-bit dump of the Y gradient: the first column's values going down
 * the rows rise (0) or fall (1); then the config is saved.
 */
public class DetectYReverse16Thread extends Thread {
	public final FbConfActivity activity;
	public final int size;
	public final byte[] bytes;

	public DetectYReverse16Thread(FbConfActivity activity, int size, byte[] bytes) {
		this.activity = activity;
		this.size = size;
		this.bytes = bytes;
	}

	@Override
	public void run() {
		activity.yReverse = FbConfActivity.rowsFall(bytes, size, activity.screenWidth * 2, 2) ? 1 : 0;
		FbConfActivity.saveConfig(activity);
	}
}
