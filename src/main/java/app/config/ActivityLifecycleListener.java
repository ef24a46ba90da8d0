package app.config;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import app.comm.ControlSocket;
import com.lornevan.totalcontrol.activity.dialog.InputMethodDialog;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.uiautomator.bootstrap.InputMethodRequest;

/*
 *  Called when lifecycle events occur for an activity. 
 *  Methods will be invoked as appropriate on registered callbacks.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

	@Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

	@Override
    public final void onActivityStarted(Activity activity) {
	    // Counts activities that are started but not yet stopped.
	    MaApplication.activeCount ++;

        // A pending input method request is served as soon as an activity becomes visible
        InputMethodRequest request = MaApplication.bootstrap;
        if (request != null) {
            ControlSocket controlSocket = (ControlSocket) request.target;
            Log.i("ControlSocketOnJava", "show Input Method Dialog");
            // Drops queued what=5 messages on the socket's handler before the dialog is shown.
            controlSocket.handler.removeMessages(5);
            InputMethodDialog.startDialog(controlSocket.context);
            MaApplication.bootstrap = null;
        }

	    if (RuntimeConfig.debugEnabled)
	        Log.i("MaApplication", "onActivityStarted(" + MaApplication.activeCount + "): " + activity);
	}

	@Override
    public final void onActivityPaused(Activity activity) {
	}

	@Override
    public final void onActivityResumed(Activity activity) {
	}

	@Override
    public final void onActivityStopped(Activity activity) {
	    MaApplication.activeCount --;

        // Only served while some activity is still started
        InputMethodRequest request = MaApplication.bootstrap;
        // Checked after the decrement, so the request is served here only if another activity is
        // still started.
        if (request != null && MaApplication.activeCount > 0) {
            ControlSocket controlSocket = (ControlSocket) request.target;
            Log.i("ControlSocketOnJava", "show Input Method Dialog");
            controlSocket.handler.removeMessages(5);
            InputMethodDialog.startDialog(controlSocket.context);
            MaApplication.bootstrap = null;
        }

	    if (RuntimeConfig.debugEnabled)
	        Log.i("MaApplication", "onActivityStopped("+MaApplication.activeCount+"): " + activity);
	}

	@Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
    public final void onActivityDestroyed(Activity activity) {
	}
}
