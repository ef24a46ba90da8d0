package com.lornevan.totalcontrol.conf;

/** Ends the swallowing of a key press after half a second. */
public class SkipKeyThread extends Thread {
	public final STConfCreatorActivity activity;

	public SkipKeyThread(STConfCreatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			// ends early
		}
		activity.skipNextKey = false;
		STConfCreatorActivity.clearKeyThreadRunning(activity);
	}
}
