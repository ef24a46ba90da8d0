package com.bumptech.glide.manager;

import floatmenu.FloatController;

/** Auto-hide task of the floating menu; it hides the menu only while armed is true. */
public final class MenuAutoHideTask implements Runnable {
	public final FloatController controller;
	public boolean armed;

	public MenuAutoHideTask(FloatController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		if (armed) {
			armed = false;
			controller.hide();
		}
	}
}
