package floatmenu;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bumptech.glide.manager.MenuAutoHideTask;

/** The menu panel that holds the ActionHost. */
public final class FloatMenuView extends FrameLayout {
	public WindowManager windowManager;
	public boolean added;
	public boolean expanded;
	public final WindowManager.LayoutParams layoutParams;
	public final MenuAutoHideTask hideTask;

	public FloatMenuView(Context context, FloatController controller, int width, int height) {
		super(context);
		layoutParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		hideTask = new MenuAutoHideTask(controller);
	}
}
