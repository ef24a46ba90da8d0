/*
 * Handles the "ChangeBlueTooth" broadcast. An "on" state starts BluetoothService with the
 * requested device name, and "off" disables the default adapter. Other actions, other states or a
 * device with no adapter do nothing, and any exception is logged instead of propagating.
 */
package com.lornevan.totalcontrol.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BlueToothReceiver extends BroadcastReceiver {

	private BluetoothAdapter adapter;
	private String deviceName = "";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		try {
			// An intent with no action makes this throw, which the catch below absorbs.
			if(action.equals("ChangeBlueTooth")) {
				Log.w("===BluetoothReceiver===", "Begin Change BlueTooth.");
				String wifiState = intent.getStringExtra("bluetooth_state");
				//控制报文里面获取设备的名字
				deviceName = intent.getStringExtra("bluetooth_name");
				adapter = BluetoothAdapter.getDefaultAdapter();
				if(adapter != null) {
					// The comparison runs on the literal, so a missing state is false for both
					// branches and nothing happens.
					if("on".equalsIgnoreCase(wifiState)) {
						Log.w("===BluetoothReceiver===", "Enable bluetooth");
						Intent i = new Intent(ctx, BluetoothService.class);
						i.putExtra("name", deviceName);
						ctx.startService(i);
					} else if("off".equalsIgnoreCase(wifiState)) {
						Log.w("===BluetoothReceiver===", "Disable bluetooth");
						adapter.disable();
					}
				}
			}
		} catch(Exception e) {
			Log.i("===BluetoothReceiver===", "Exception:"+e.toString());
		}
	}
	
}
