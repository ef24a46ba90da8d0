/*
 * Records whether the navigation bar is visible each time window insets are applied. It stores 1
 * or 0 under SP_KEY_NAVIGATION_BAR through the application's preferences editor and logs the
 * value. Mode 0 serves ContainerActivityGroup and any other mode serves FunctionIntroduceActivity,
 * so both write the same key and the latest inset pass wins.
 */
package app.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.ap.activity.FunctionIntroduceActivity;
import com.lornevan.totalcontrol.root.MaApplication;

public final class WindowInsetsNavBarListener implements View.OnApplyWindowInsetsListener {
    public final int mode;

    public final Activity activity;

    public WindowInsetsNavBarListener(Activity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
        switch (mode) {
            case 0 -> {
                // The activity's type must match the mode; the other activity type throws
                // ClassCastException at this cast.
                ContainerActivityGroup containerActivityGroup = (ContainerActivityGroup) activity;
                boolean resumed = ContainerActivityGroup.isActivityResumed;
                // WindowInsets.Type and isVisible exist only from API 30 onward.
                boolean hasNavBar = windowInsets.isVisible(WindowInsets.Type.navigationBars());
                MaApplication maApp = containerActivityGroup.maApp;
                maApp.prefsEditor.putInt("SP_KEY_NAVIGATION_BAR", hasNavBar ? 1 : 0);
                // apply queues the write instead of blocking the thread during layout.
                maApp.prefsEditor.apply();
                Log.i("ContainerActivityGroup", "hasNavBar: " + hasNavBar);
                // The insets are returned unchanged, so this listener only observes them.
                return windowInsets;
            }
            default -> {
                FunctionIntroduceActivity functionIntroduceActivity = (FunctionIntroduceActivity) activity;
                boolean hasNavBar = windowInsets.isVisible(WindowInsets.Type.navigationBars());
                MaApplication app = functionIntroduceActivity.app;
                app.prefsEditor.putInt("SP_KEY_NAVIGATION_BAR", hasNavBar ? 1 : 0);
                app.prefsEditor.apply();
                Log.i("FunctionIntroduceActivity", "hasNavBar: " + hasNavBar);
                return windowInsets;
            }
        }
    }
}
