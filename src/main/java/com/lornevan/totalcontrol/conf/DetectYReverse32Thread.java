package com.lornevan.totalcontrol.conf;

/**
 * Finds the Y direction in a 32-bit dump of the Y gradient: the first column's values going down
 * the rows rise (0) or fall (1); then the config is saved.
 */
public class DetectYReverse32Thread extends Thread {
	public final FbConfActivity activity;
	public final int size;
	public final byte[] bytes;

	public DetectYReverse32Thread(FbConfActivity activity, int size, byte[] bytes) {
		this.activity = activity;
		this.size = size;
		this.bytes = bytes;
	}

	@Override
	public void run() {
		activity.yReverse = FbConfActivity.rowsFall(bytes, size, activity.screenWidth * 4, 4) ? 1 : 0;
		FbConfActivity.saveConfig(activity);
	}
}
