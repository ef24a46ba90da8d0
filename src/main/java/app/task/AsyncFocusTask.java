package app.task;

import android.os.AsyncTask;

import app.capture.AutoFocusManager;

/** Waits two seconds off the main thread, then focuses again. */
public final class AsyncFocusTask extends AsyncTask<Object, Object, Object> {

	private final AutoFocusManager manager;
	private final int kind;

	public AsyncFocusTask(AutoFocusManager manager, int kind) {
		this.manager = manager;
		this.kind = kind;
	}

	@Override
	protected Object doInBackground(Object... args) {
		try {
			Thread.sleep(2000L);
		} catch (InterruptedException e) {
			return null;
		}
		manager.startAutoFocus();
		return null;
	}
}
