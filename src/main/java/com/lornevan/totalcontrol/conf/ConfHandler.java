package com.lornevan.totalcontrol.conf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The editor's handler: the first loaded config builds the views (after the password check, once),
 * and a saved config offers its upload to the native process (arg1 = 1 screen, 2 keys).
 */
public class ConfHandler extends Handler {
	public static final int MSG_LOADED = 1;
	public static final int MSG_SAVED = 2;
	public final STConfCreatorActivity activity;

	public ConfHandler(STConfCreatorActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (activity.isFinishing()) {
			return;
		}
		switch (msg.what) {
		case MSG_LOADED:
			if (!activity.handlerStarted) {
				STConfCreatorActivity.markHandlerStarted(activity);
				STConfCreatorActivity.checkPasswordAndInit(activity);
			}
			break;
		case MSG_SAVED:
			STConfCreatorActivity.showUploadPrompt(activity, msg.arg1);
			break;
		}
	}
}
