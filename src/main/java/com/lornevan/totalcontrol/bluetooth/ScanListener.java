package com.lornevan.totalcontrol.bluetooth;

import android.content.DialogInterface;

// The scan dialog was closed: discovery is cancelled and the worker ends.
public class ScanListener implements DialogInterface.OnDismissListener {

	private final DiscoveryActivity activity;

	public ScanListener(DiscoveryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (activity.adapter.isDiscovering()) {
			activity.adapter.cancelDiscovery();
		}
		activity.stopped = true;
	}
}
