package com.lornevan.totalcontrol.ap.activity;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppReceiver;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import app.config.RuntimeConfig;

import java.util.ArrayList;

/**
 * Base for these screens. It records every created instance and listens for the base broadcasts
 * only while resumed.
 */
public class BaseActivity extends Activity{
	public String logTag;
	/**
	 * Entries are added in onCreate and are removed in onDestroy or by finishAllActivities.
	 */
	public static final ArrayList<Activity> activities = new ArrayList<Activity>();
	public MaApplication app;
	public AppReceiver baseReceiver;

	/**
	 * Finishes every recorded activity, then ends the process with System.exit(0). Code after the
	 * call does not run.
	 */
	public static void finishAllActivities() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
		System.exit(0);
	}

	/**
	 * 以下三个方法建议尽量统一调用
	 */
	public final void setFullscreenContentView(int layoutResID){
		// Window features must be requested before content is set, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.setContentView(layoutResID);
	}

	public final void setRawContentView(int layoutResID){
		super.setContentView(layoutResID);
	}

	public final void setContentViewNoTitle(int layoutResID){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(layoutResID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MaApplication)getApplication();
		logTag = getClass().getSimpleName();
		if (RuntimeConfig.debugEnabled){
			Log.i(logTag, "onCreate()");
		}
		activities.add(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activities.remove(this);
		if (RuntimeConfig.debugEnabled) {
			Log.i(logTag, "onDestroy()");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (RuntimeConfig.debugEnabled) {
			Log.i(logTag, "onPause()");
		}
		try {
			// Paired with the registration in onResume. The exception is caught when nothing is
			// registered, for example when onResume never ran.
			unregisterReceiver(baseReceiver);
		} catch (Exception e) {
			Log.e(logTag, "unregisterReceiver():", e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (RuntimeConfig.debugEnabled) {
			Log.i(logTag, "onResume()");
		}
		// A new receiver on each resume keeps the registrations paired one-to-one with onPause.
		baseReceiver = new AppReceiver(this, 6);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_ACTION_BASE_FINISH_ACTIVITY");
		filter.addAction("BROADCAST_ACTION_BASE_CONNECT_SUCCESS");
		MaApplication.registerReceiverCompat(this, baseReceiver, filter);
	}

  @Override
  public final void setContentView(int layoutResID) {
    // The custom title has to be requested before the content is set, and its layout set after.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    super.setContentView(layoutResID);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
        MaApplication.international ? R.layout.ap_label_global : R.layout.ap_label);
  }

}
