package com.lornevan.totalcontrol.activity.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

/**
 * USBService's screen-on and battery receiver. BATTERY_CHANGED is sticky, so connected (the phone
 * is plugged into a USB host) is known as soon as the receiver is registered.
 */
public class BroadcastDynamic extends BroadcastReceiver {
    public boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            connected = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB;
        }
        Log.i("USBService", "received action: " + intent.getAction() + ", usb connected " + connected);
    }
}
