package com.lornevan.totalcontrol.conf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/** The source button: which screen source (0, 1 or 2) the native side reads. */
public class SourceButtonListener implements View.OnClickListener {
	public final STConfCreatorActivity activity;
	public final byte kind;

	public SourceButtonListener(STConfCreatorActivity activity, byte kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(activity).setSingleChoiceItems(activity.sourceNames, activity.sourceIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.sourceIndex = which;
						activity.name3Button.setText(activity.sourceNames[which]);
						dialog.dismiss();
					}
				}).show();
	}
}
