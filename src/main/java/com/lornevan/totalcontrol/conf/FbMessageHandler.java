package com.lornevan.totalcontrol.conf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Drives the detection: each 109 draws the next pattern (red, green, blue, X and Y gradients)
 * and asks the native process to dump the frame to the matching raw file; after the last dump
 * the files are analysed, and saveConfig reports 107 (saved) or 108 (failed).
 */
public class FbMessageHandler extends Handler {
	public final FbConfActivity activity;
	public int step;

	public FbMessageHandler(FbConfActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 109:
			if (step == 0) {
				activity.progressDialog.show();
			}
			if (step < activity.dumpPaths.length) {
				FbConfActivity.drawPattern(activity, step + 1);
				FbConfActivity.sendCommand(activity, "dump:" + activity.dumpPaths[step++]);
			} else if (step++ == activity.dumpPaths.length) {
				FbConfActivity.analyzeDumpedBitmaps(activity);
			}
			break;
		case 107:
			activity.progressDialog.dismiss();
			Toast.makeText(activity, "Config saved: " + activity.configName, Toast.LENGTH_LONG).show();
			activity.finish();
			break;
		case 108:
			activity.progressDialog.dismiss();
			Toast.makeText(activity, "Config failed", Toast.LENGTH_LONG).show();
			activity.finish();
			break;
		}
	}
}
