package com.bumptech.glide.manager;

import floatmenu.FloatController;

/** Auto-hide task of the floating menu; it hides the menu only while i (armed) is true. */
public final class p_2 implements Runnable {
	public final FloatController controller;
	public boolean i;

	public p_2(FloatController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		if (i) {
			i = false;
			controller.hide();
		}
	}
}
