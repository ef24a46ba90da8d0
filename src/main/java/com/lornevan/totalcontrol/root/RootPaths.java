package com.lornevan.totalcontrol.root;

import app.config.RuntimeConfig;

// Device paths shared with the shell side.
public final class RootPaths {

	// The properties file the agent and the shell side share (CTL_TOHOST, BLUETOOTH, ...).
	public static String CONFIG_PATH = RuntimeConfig.path("/data/local/tmp/tc/ma.conf");

	private RootPaths() {
	}
}
