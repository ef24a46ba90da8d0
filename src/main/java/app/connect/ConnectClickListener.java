/*
 * Starts work for a RemoteFragment button: type 0 first sends message 2 to the fragment's
 * messageHandler and then runs a ConnectRunnable that fetches a new code; any other type runs a
 * ConnectRunnable that connects with the entered codes.
 */
package app.connect;

import android.view.View;

import com.lornevan.totalcontrol.root.MaApplication;

/**
 * 连接按钮事件
 *
 */
public final class ConnectClickListener implements View.OnClickListener {
	/**
	 * 0:获取最新验证码 1: 输入完成，连接
	 */
	public final int type;
	public final RemoteFragment fragment;
	
	public ConnectClickListener(final RemoteFragment fragment, final int type) {
		super();
		this.type = type;
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		switch (this.type) {
		case 0:
			final RemoteFragment fragment0 = this.fragment;
			
			fragment0.messageHandler.sendEmptyMessage(2);
			MaApplication.runTask(new ConnectRunnable(fragment0, 0));
			break;
		default:
			final RemoteFragment fragment1 = this.fragment;
			MaApplication.runTask(new ConnectRunnable(fragment1, 1));
		}
	}

}
