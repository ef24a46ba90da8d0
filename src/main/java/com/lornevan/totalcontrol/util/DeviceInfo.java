package com.lornevan.totalcontrol.util;

import android.os.Build;

/** The device name that names this device's framebuffer config file (<name>.fb.conf). */
public class DeviceInfo {
	public String getDeviceName() {
		return (Build.MANUFACTURER + "_" + Build.MODEL).replace(' ', '_');
	}
}
