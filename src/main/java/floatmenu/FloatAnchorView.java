package floatmenu;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/** The floating ball; a tap expands or collapses the menu. */
public final class FloatAnchorView extends ImageView {
	public boolean added;
	public final WindowManager.LayoutParams layoutParams;
	public final View.OnLayoutChangeListener layoutListener;

	public FloatAnchorView(Context context, final FloatController controller, int size) {
		super(context);
		layoutParams = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		// The menu opens at the ball's height, to its left.
		layoutListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				controller.menuView.layoutParams.x = r - l;
			}
		};
	}
}
