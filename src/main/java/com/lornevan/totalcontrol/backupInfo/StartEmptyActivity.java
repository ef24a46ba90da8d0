/*
 * Activity whose onCreate only runs the base class setup and sets no layout or views of its own.
 */
package com.lornevan.totalcontrol.backupInfo;

import android.os.Bundle;

import com.lornevan.totalcontrol.ap.activity.BaseActivity;

public class StartEmptyActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
