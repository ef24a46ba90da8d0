/*
 * Started with a device name, this service turns the default adapter on if it is off. It then
 * starts discovery and posts StopDiscoveryTask to the main looper 15 seconds later. findDevices
 * searches the bonded devices for one whose name matches the stored name, ignoring case. It passes
 * the first match's address to ConnectTask.
 */
package com.lornevan.totalcontrol.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

public class BluetoothService extends Service {
	
	BluetoothAdapter adapter;
	Set bondedDevices;
	String targetName;
	BluetoothDevice targetDevice;
	private Handler handler = new Handler(Looper.getMainLooper());

	// Looks up the bonded device with the requested name and starts connecting to it
	void findDevices() {
		Log.e("===BluetoothService===", "findDevices");
		// Cleared first so a failed search never reuses a device found by an earlier call.
		targetDevice = null;
		bondedDevices = adapter.getBondedDevices();
		for (BluetoothDevice device : (Set<BluetoothDevice>) bondedDevices) {
			// A null targetName never matches, so findDevices then only logs.
			if (targetName != null && targetName.equalsIgnoreCase(device.getName())) {
				targetDevice = device;
				break;
			}
		}
		if (targetDevice != null) {
			new ConnectTask(this).execute(new String[]{targetDevice.getAddress()});
		} else {
			Log.d("===BluetoothService===", "device == null");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("===BluetoothService===", "onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e("===BluetoothService===", "onStart");
		adapter = BluetoothAdapter.getDefaultAdapter();

		if(adapter != null) {
			if(intent != null) {
				// A null intent leaves the name from the previous start in place.
				targetName = intent.getStringExtra("name");
			}
			if(adapter.getState() == BluetoothAdapter.STATE_OFF)
				adapter.enable();
			
			adapter.startDiscovery();
			// Every start posts its own stop task, so repeated starts queue several.
			handler.postDelayed(new StopDiscoveryTask(this), 15000);
		}
	}
}
