/*
 * Runnable posted to the main looper by ConnectRunnable type 1 that shows a long toast asking for
 * the missing code: type 0 asks for the mobile code, any other type for the PC code.
 * requireContext throws if the fragment has been detached by then.
 */
package app.connect;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lornevan.totalcontrol.R;

/**
 * 显示Toast 
 *
 */
public final class ToastRunnable implements Runnable {

	public final ConnectRunnable parent;
	/**
	 * type: 0: mobile code; 1: pc code
	 */
	public final int type;

	public ToastRunnable(ConnectRunnable parent, final int type) {
		this.parent = parent;
		this.type = type;
	}

	public void run() {
		final Fragment fragment;
		switch (this.type) {
		case 0:
			fragment = this.parent.fragment;
			Toast.makeText(fragment.requireContext(), fragment.getString(R.string.enter_mobile_connect_code), Toast.LENGTH_LONG).show();
			break;
			
		default:
			fragment = this.parent.fragment;
			Toast.makeText(fragment.requireContext(), fragment.getString(R.string.enter_pc_connect_code), Toast.LENGTH_LONG).show();
			break;
		}
	}
}
