package com.lornevan.totalcontrol.util;

/** Whether the last configuration screen in front has been paused. */
public class AppState {
	public static volatile boolean paused;

	public static void onActivityPause() {
		paused = true;
	}
}
