package floatmenu;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.FloatMenuSize;

import app.viewer.input.DrawableSlot;

import floatball.FloatConfig;

import java.util.ArrayList;

/**
 * A floating ball and its menu in the activity's window. The activity adds and removes the views
 * when it is attached to and detached from its window; a tap on the ball opens the menu, which
 * hides again after 5 s, on Back, or by hide().
 */
public final class FloatController implements View.OnClickListener {
	public final ArrayList<DrawableSlot> items = new ArrayList<DrawableSlot>();
	public final FloatConfig config;
	public final WindowManager windowManager;
	public final ActionHost actionHost;
	public final FloatMenuView menuView;
	public final FloatAnchorView anchorView;
	public final Object callback;
	public boolean attached;
	public boolean clicksBlocked;

	public FloatController(Activity activity, FloatConfig config, FloatMenuSize menuSize) {
		this.config = config;
		windowManager = activity.getWindowManager();
		actionHost = new ActionHost(activity, this);
		menuView = new FloatMenuView(activity, this, menuSize.width, menuSize.height);
		menuView.addView(actionHost, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		anchorView = new FloatAnchorView(activity, this, config.size);
		anchorView.setOnClickListener(this);
		callback = this;
		setExpanded(config.startExpanded);
	}

	public final void setExpanded(boolean expanded) {
		menuView.expanded = expanded;
		menuView.setVisibility(expanded ? View.VISIBLE : View.GONE);
		anchorView.setImageDrawable(expanded ? config.shrinkIcon : config.expandIcon);
		menuView.removeCallbacks(menuView.hideTask);
		menuView.hideTask.armed = expanded;
		if (expanded) {
			menuView.postDelayed(menuView.hideTask, 5000);
			actionHost.requestFocus();
		}
	}

	public final void hide() {
		setExpanded(false);
	}

	public final void handleBack() {
		hide();
	}

	@Override
	public final void onClick(View v) {
		setExpanded(!menuView.expanded);
	}
}
