package com.lornevan.totalcontrol.ap.activity;

/** Whether the game centre is in the background (set when it pauses, cleared when it resumes). */
public class ActivityState {
	public static volatile boolean inBackground;
}
