/*
 * Shows a confirmation screen for an incoming connection and keeps a single live copy through the
 * static instance field. A second launch finishes at once. The live copy shows a reject button
 * labelled with a countdown that starts at 20 and reads the launching intent's hasPassword flag
 * for the agree listener. It also starts a daemon countdown thread. Leaving the screen finishes
 * it. If it is destroyed without agreeing, it sets device status 11 and broadcasts
 * "broadcast.change.interface" with key 1.
 */
package com.lornevan.totalcontrol.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.helper.ActivityHelper;

/**
 * 确认连接弹出对话框
 */
public class ConfirmDialog extends BaseActivity {

	private String tag = "ConfirmDialog";
	
	private static ConfirmDialog instance;
	
	boolean agreed = false;
	Button rejectButton = null;
	int countdown = 20;
	Handler handler = new DialogHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A duplicate finishes here without claiming instance, so its own onDestroy returns early
		// and leaves the showing dialog untouched.
		if (instance != null) {
			Log.e(tag, "multip lunch dialog");
			finish();
			return;
		} else {
			Intent intent = getIntent();
			boolean hasPassword = intent.getBooleanExtra("hasPassword", false);
			Log.i(tag,"hasPassword:" + hasPassword);

			setLayout(R.layout.connect_confirm_dialog);
			instance = this;

			rejectButton = (Button) findViewById(R.id.btn_rejection);
			// With countdown at 20 the label reads the reject string followed by " (20)".
			rejectButton.setText(getString(R.string.btn_rejection) + " ("+ countdown + ")");

			Button bRejection = (Button) findViewById(R.id.btn_rejection);
			Button bAgree = (Button) findViewById(R.id.btn_agree);

			bRejection.setOnClickListener(new RejectClickListener(this));
			bAgree.setOnClickListener(new AgreeClickListener(this, hasPassword));

			Thread t = new CountdownThread(this);
			t.setDaemon(true);
			t.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance != this) {
			return;
		}
		instance = null;
		// Any exit that has not set agreed counts as a rejection, including the finish forced by
		// onPause.
		if (!agreed) {
			Intent intent = new Intent("broadcast.change.interface");
			ActivityHelper.setDeviceStatus(this.getBaseContext(), 11);
			intent.putExtra("key", 1);
			this.sendBroadcast(intent);
			ActivityHelper.setDeviceStatus(this, 11);
		}
		agreed = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
}
