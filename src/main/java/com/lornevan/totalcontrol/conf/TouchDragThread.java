package com.lornevan.totalcontrol.conf;

/**
 * The touch tab's drag test: the user has three seconds to drag the floating icon, then the test
 * button is enabled again.
 */
public class TouchDragThread extends Thread {
	public final STConfCreatorActivity activity;

	public TouchDragThread(STConfCreatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			// ends early
		}
		activity.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				STConfCreatorActivity.clearTouchDragPending(activity);
				activity.touchDragButton.setEnabled(true);
			}
		});
	}
}
