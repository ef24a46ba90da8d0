package com.lornevan.totalcontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

// An indeterminate progress dialog that stays up while a worker runs on its own thread.
public final class ScanDialogHelper {

	private ScanDialogHelper() {
	}

	public static void showProgressDialog(Activity activity, final Handler handler, String message,
			final Runnable worker, DialogInterface.OnDismissListener listener) {
		final ProgressDialog dialog = ProgressDialog.show(activity, null, message, true, true);
		dialog.setOnDismissListener(listener);
		new Thread(new Runnable() {
			@Override
			public void run() {
				worker.run();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
			}
		}).start();
	}
}
