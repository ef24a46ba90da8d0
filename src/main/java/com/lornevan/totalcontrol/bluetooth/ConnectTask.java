package com.lornevan.totalcontrol.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.util.UUID;

// Opens an RFCOMM (serial port profile) link to the bonded device whose address it is given.
public class ConnectTask extends AsyncTask<String, Void, Boolean> {

	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothService service;

	public ConnectTask(BluetoothService service) {
		this.service = service;
	}

	@Override
	protected Boolean doInBackground(String... address) {
		try {
			BluetoothSocket socket = service.adapter.getRemoteDevice(address[0])
					.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			return true;
		} catch (Exception e) {
			Log.e("===BluetoothService===", "connect failed: " + e);
			return false;
		}
	}
}
