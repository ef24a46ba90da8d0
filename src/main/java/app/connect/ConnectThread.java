/*
 * Thread that does the blocking WebSocket and code work for a RemoteFragment, selected by type.
 * ConnectRunnable's keep-alive starts it with type 0 to reconnect an existing helper or with type
 * 2 to create one, and the created ConnectionHelper is stored on the fragment, where later
 * keep-alive runs check its ready state.
 */
package app.connect;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.device.DeviceUtil;

import java.net.URI;

public final class ConnectThread extends Thread {
	
	public final int type;
	public final RemoteFragment fragment;

	public ConnectThread(final RemoteFragment fragment, final int type) {
		super();
		this.type = type;
		this.fragment = fragment;
	}

	/**
	 * 0: reconnect the WebSocket
	 * 
	 * 1: send the stored connect codes and load the mobile connect code
	 * 
	 * other: connect the WebSocket
	 */
	@Override
	public void run() {
		final RemoteFragment fragment;
		
		final Message message;
		final Bundle bundle;
		
		switch (this.type) {
		case 0:
			fragment = this.fragment;
			
			try {
				// Needs a helper already set on the fragment; the keep-alive starts type 0 only in
				// that case.
				fragment.mRemoteConnectionHelper.reconnectBlocking();
			} catch (InterruptedException e) {
				Log.e(fragment.tag, "reconnect():", e);
			}
			break;
		case 1:
			fragment = this.fragment;
			
			RemoteFragment.postMobileCode2(fragment, fragment.app.prefs.getString("MOBILE_CONNECT_CODE", ""), fragment.app.prefs.getString("PC_CONNECT_CODE", ""));
			
			message = new Message();
			message.what = 1;
			bundle = message.getData();
			String mobile_connect_code = fragment.app.prefs.getString("MOBILE_CONNECT_CODE", "");
			if (TextUtils.isEmpty(mobile_connect_code)) {
				// Only a missing stored code triggers a fetch. Unlike ConnectRunnable type 0, here
				// the toast flag is set when no code could be obtained.
				mobile_connect_code = RemoteFragment.fetchMobileCode(fragment);
				if (TextUtils.isEmpty(mobile_connect_code))
					bundle.putBoolean("toast", true);
				else {
					final SharedPreferences.Editor editor = fragment.app.prefs.edit();
					editor.putString("MOBILE_CONNECT_CODE", mobile_connect_code);
					editor.apply();
				}
				
			}
			bundle.putString("code", TextUtils.isEmpty(mobile_connect_code) ? "------" : mobile_connect_code);
			fragment.messageHandler.sendMessage(message);
			break;
		default:
			fragment = this.fragment;
			
			super.run();
			fragment.stopped = false;
			String url = fragment.ecHost;
		
			// throws if the fragment is detached
			fragment.requireContext();
			
			final URI uri = URI.create("wss://" + url + "?t=mobile&udid=" + DeviceUtil.loadSerialNumber());
			
			// Stored on the fragment before connecting, so a keep-alive check during the blocking
			// connect sees the helper and does not start another thread.
			fragment.mRemoteConnectionHelper = new ConnectionHelper(this, uri);
			ConnectionHelper connectionHelper = fragment.mRemoteConnectionHelper;
			
			try {
				connectionHelper.connectBlocking();
			} catch (InterruptedException e) {
				Log.e(fragment.tag, "connectBlocking():", e);
			}
			
		}
		
	}

}
