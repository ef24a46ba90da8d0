package com.lornevan.totalcontrol.bluetooth;

import android.util.Log;

// Ends the 15 s discovery that BluetoothService starts, then looks for the bonded device to connect to.
public class StopDiscoveryTask implements Runnable {

	private final BluetoothService service;

	public StopDiscoveryTask(BluetoothService service) {
		this.service = service;
	}

	@Override
	public void run() {
		Log.d("===BluetoothService===", "stop discovery");
		service.adapter.cancelDiscovery();
		service.findDevices();
	}
}
