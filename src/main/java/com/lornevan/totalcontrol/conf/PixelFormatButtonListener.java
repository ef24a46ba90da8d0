package com.lornevan.totalcontrol.conf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/** The pixel format button: one of the formats of the chosen bit depth. */
public class PixelFormatButtonListener implements View.OnClickListener {
	public final STConfCreatorActivity activity;
	public final byte kind;

	public PixelFormatButtonListener(STConfCreatorActivity activity, byte kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void onClick(View v) {
		final boolean sixteen = activity.pixelModeIndex == 0;
		final String[] names = sixteen ? activity.twoButtonSixteenNames : activity.twoButtonThirtyTwoNames;
		new AlertDialog.Builder(activity).setSingleChoiceItems(names,
				sixteen ? activity.sixteenBppIndex : activity.thirtyTwoBppIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (sixteen) {
							activity.sixteenBppIndex = which;
						} else {
							activity.thirtyTwoBppIndex = which;
						}
						activity.name2Button.setText(names[which]);
						dialog.dismiss();
					}
				}).show();
	}
}
