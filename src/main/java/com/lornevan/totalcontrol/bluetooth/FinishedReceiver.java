package com.lornevan.totalcontrol.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Discovery is over: both receivers go and the scan worker ends.
public class FinishedReceiver extends BroadcastReceiver {

	private final DiscoveryActivity activity;

	public FinishedReceiver(DiscoveryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.unregisterReceiver(activity.foundReceiver);
		activity.unregisterReceiver(this);
		activity.stopped = true;
	}
}
