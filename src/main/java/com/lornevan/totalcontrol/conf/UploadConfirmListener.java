package com.lornevan.totalcontrol.conf;

import android.content.DialogInterface;

/** The upload prompt's OK: sends "save:" for the config type to the native process, off the main thread. */
public class UploadConfirmListener implements DialogInterface.OnClickListener {
	public final STConfCreatorActivity activity;
	public final int configType;

	public UploadConfirmListener(STConfCreatorActivity activity, int configType) {
		this.activity = activity;
		this.configType = configType;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				STConfCreatorActivity.sendSaveCommand(activity, configType);
			}
		}).start();
	}
}
