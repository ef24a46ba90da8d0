package com.lornevan.totalcontrol.util;

/** The name of this device's framebuffer config file in the fbconf folders. */
public class ConfigNameProvider {
	public String getFileName() {
		return new DeviceInfo().getDeviceName() + ".fb.conf";
	}
}
