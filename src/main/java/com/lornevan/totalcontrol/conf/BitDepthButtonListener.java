package com.lornevan.totalcontrol.conf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/** The bit-depth button: 16 or 32 bit; the pixel format button then shows that depth's current format. */
public class BitDepthButtonListener implements View.OnClickListener {
	public final STConfCreatorActivity activity;
	public final byte kind;

	public BitDepthButtonListener(STConfCreatorActivity activity, byte kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(activity).setSingleChoiceItems(activity.noeButtonNames, activity.pixelModeIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.pixelModeIndex = which;
						activity.bits = which == 0 ? 16 : 32;
						activity.name1Button.setText(activity.noeButtonNames[which]);
						activity.name2Button.setText(which == 0
								? activity.twoButtonSixteenNames[activity.sixteenBppIndex]
								: activity.twoButtonThirtyTwoNames[activity.thirtyTwoBppIndex]);
						dialog.dismiss();
					}
				}).show();
	}
}
