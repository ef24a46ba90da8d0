package com.lornevan.totalcontrol.viewer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lornevan.totalcontrol.R;

/**
 * Asks whether to disconnect from the viewed device (extra "connected.device.name"). OK returns
 * RESULT_OK with "disconnect" true; Cancel or Back return RESULT_CANCELED and no data.
 */
public class ConfirmDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("connected.device.name");
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.viewer_disconnect_ask, name == null ? "" : name))
				.setPositiveButton(R.string.viewer_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK, new Intent().putExtra("disconnect", true));
						finish();
					}
				})
				.setNegativeButton(R.string.viewer_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
