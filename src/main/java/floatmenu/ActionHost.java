package floatmenu;

import android.content.Context;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.viewer.input.KeyInputListener;

/** The menu's strip of icons; Back on it (when it has focus) collapses the menu. */
public final class ActionHost extends FrameLayout {
	public final LinearLayout container;
	public final FloatController owner;
	public final FloatController backHandler;
	public WindowManager windowManager;

	public ActionHost(Context context, FloatController owner) {
		super(context);
		this.owner = owner;
		this.backHandler = owner;
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setFocusableInTouchMode(true);
		setOnKeyListener(new KeyInputListener(this, 2));
	}

	public final void updateWindow(WindowManager wm) {
		windowManager = wm;
	}
}
