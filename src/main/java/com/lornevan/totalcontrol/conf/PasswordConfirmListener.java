package com.lornevan.totalcontrol.conf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.lornevan.totalcontrol.root.RootSettings;

/** The password dialog's OK: the right password builds the editor, a wrong one closes it. */
public class PasswordConfirmListener implements DialogInterface.OnClickListener {
	public final STConfCreatorActivity activity;
	public final EditText passwordEditor;

	public PasswordConfirmListener(STConfCreatorActivity activity, EditText passwordEditor) {
		this.activity = activity;
		this.passwordEditor = passwordEditor;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (passwordEditor.getText().toString().equals(RootSettings.configPassword)) {
			STConfCreatorActivity.markPasswordChecked(activity);
			activity.initViews();
		} else {
			Toast.makeText(activity, com.lornevan.totalcontrol.R.string.text_enter_account_or_password_error,
					Toast.LENGTH_SHORT).show();
			activity.finish();
		}
	}
}
