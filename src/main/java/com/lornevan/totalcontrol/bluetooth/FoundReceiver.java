package com.lornevan.totalcontrol.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Adds each device that discovery reports to the picker's list.
public class FoundReceiver extends BroadcastReceiver {

	private final DiscoveryActivity activity;

	public FoundReceiver(DiscoveryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device != null) {
			activity.devices.add(device);
			activity.updateDeviceList();
		}
	}
}
