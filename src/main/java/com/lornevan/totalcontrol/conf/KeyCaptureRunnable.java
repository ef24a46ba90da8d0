package com.lornevan.totalcontrol.conf;

/** Posted a second after a key editor gains focus in capture mode: the next key press is written to it. */
public class KeyCaptureRunnable implements Runnable {
	public final STConfCreatorActivity activity;

	public KeyCaptureRunnable(STConfCreatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		STConfCreatorActivity.markKeyCaptured(activity);
	}
}
