package com.lornevan.totalcontrol.conf;

import android.content.DialogInterface;

/** The password dialog's cancel: closes the editor. */
public class PasswordCancelListener implements DialogInterface.OnClickListener {
	public final STConfCreatorActivity activity;

	public PasswordCancelListener(STConfCreatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
