package com.lornevan.totalcontrol.conf;

import android.view.MotionEvent;
import android.view.View;

/** Drags the touch tab's floating icon with the finger. */
public class FloatingIconTouchListener implements View.OnTouchListener {
	public final STConfCreatorActivity activity;

	public FloatingIconTouchListener(STConfCreatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			activity.floatX1 = event.getRawX();
			activity.floatY1 = event.getRawY();
			activity.dragOffsetX = activity.floatingLayoutParams.x;
			activity.dragOffsetY = activity.floatingLayoutParams.y;
			activity.dragMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			activity.dragMoved = true;
			activity.floatingLayoutParams.x = activity.dragOffsetX + (int) (event.getRawX() - activity.floatX1);
			activity.floatingLayoutParams.y = activity.dragOffsetY + (int) (event.getRawY() - activity.floatY1);
			activity.windowManager.updateViewLayout(activity.floatingIcon, activity.floatingLayoutParams);
			break;
		}
		return true;
	}
}
