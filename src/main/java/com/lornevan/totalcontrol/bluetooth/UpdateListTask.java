package com.lornevan.totalcontrol.bluetooth;

import android.widget.ArrayAdapter;

// Shows the current device rows in the picker.
public class UpdateListTask implements Runnable {

	private final DiscoveryActivity activity;
	private final ArrayAdapter adapter;

	public UpdateListTask(DiscoveryActivity activity, ArrayAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		activity.setListAdapter(adapter);
	}
}
