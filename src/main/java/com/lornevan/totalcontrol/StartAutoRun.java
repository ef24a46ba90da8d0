/*
 * Starts or stops the USB service on power broadcasts, except in the integrated and TV box
 * editions, which ignore them. On disconnect it first sets a one-minute screen-off timeout and the
 * stay-on-while-plugged setting, then stops the service. Any other action starts the service. The
 * controller edition then broadcasts a policy start in both cases.
 */
package com.lornevan.totalcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;

import app.util.ServiceHelper;

import c.i.a.g0.CompatUtils;

import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;

/**
 * 电源连接/断开监听
 */

public class StartAutoRun extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		if((CompatUtils.isIntegratedEdition()||CompatUtils.isTvBoxEdition())){
			return;
		}
		try {
			// A null action would throw here; the outer catch logs it.
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)) {
				Log.d("===StartAutoRun===","Disconnect from usb and stop USB services");
				Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);
				// The key lives in the global table, which needs WRITE_SECURE_SETTINGS; a refusal
				// still lets the service stop.
				try {
					Settings.Global.putInt(context.getContentResolver(),
							"stay_on_while_plugged_in", 1);
				} catch (SecurityException e) {
					Log.i("===StartAutoRun===","exception:" + e.toString());
				}
				ServiceHelper.stopUsbService(context);
			} else {
				Log.d("===StartAutoRun===","Start USB services");
				ServiceHelper.startUsbService(context);
			}
			// Sent after either branch, with power_start marking a power event as the cause.
			if (CompatUtils.isControllerEdition()) {
				Intent i = new Intent("broadcast.start.policy");
				i.putExtra("power_start", true);
				BroadcastStatic.send(context, i);
			}
		} catch (Exception e) {
			Log.i("===StartAutoRun===","exception:" + e.toString());
		}
	}
}
