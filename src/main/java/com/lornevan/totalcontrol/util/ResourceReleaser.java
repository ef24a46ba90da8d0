package com.lornevan.totalcontrol.util;

/**
 * Shared state of the config editor: whether its touch tab is hidden, and the release of what it
 * holds while paused (it holds nothing outside the activity in this version).
 */
public class ResourceReleaser {
	public static boolean touchConfDisabled;

	public static void release() {
		AppState.onActivityPause();
	}

	public static boolean isTouchConfDisabled() {
		return touchConfDisabled;
	}
}
