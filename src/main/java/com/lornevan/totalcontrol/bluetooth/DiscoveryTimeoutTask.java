package com.lornevan.totalcontrol.bluetooth;

// The scan dialog's worker: starts discovery and waits until the activity marks it stopped.
public class DiscoveryTimeoutTask implements Runnable {

	private final DiscoveryActivity activity;

	public DiscoveryTimeoutTask(DiscoveryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.adapter.startDiscovery();
		while (!activity.stopped) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
