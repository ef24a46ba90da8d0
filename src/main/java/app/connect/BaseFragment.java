/*
 * Base fragment that records the concrete class's simple name as a log tag and the application
 * object in onCreate, then logs each lifecycle callback when RuntimeConfig.debugEnabled is set.
 * Subclasses read app and tag, so both can be used only after onCreate has run.
 */
package app.connect;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.config.RuntimeConfig;
import com.lornevan.totalcontrol.root.MaApplication;

public class BaseFragment extends Fragment {
	
	public MaApplication app;
	public String tag;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the runtime subclass name, so logs from ConnectModelFragment carry that name rather
		// than BaseFragment.
		this.tag = this.getClass().getSimpleName();
		this.app = (MaApplication) requireActivity().getApplication();
		
		if (RuntimeConfig.debugEnabled)
			Log.i(this.tag, "onCreate()");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (RuntimeConfig.debugEnabled)
			Log.i(this.tag, "onCreateView()");
		// No view is created unless a subclass overrides this, as ConnectModelFragment does.
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (RuntimeConfig.debugEnabled)
			Log.i(this.tag, "onDestroy()");
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		if (RuntimeConfig.debugEnabled)
			Log.i(this.tag, "onStart()");
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (RuntimeConfig.debugEnabled)
			Log.i(this.tag, "onStop()");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (RuntimeConfig.debugEnabled)
			Log.i(this.tag, "onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (RuntimeConfig.debugEnabled)
			Log.i(this.tag, "onPause()");
	}
	
}
