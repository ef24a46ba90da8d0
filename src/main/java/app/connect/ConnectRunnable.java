/*
 * Runs work for a RemoteFragment, selected by type: fetching and storing the mobile connect code,
 * checking the entered codes and starting a connection, a keep-alive that restarts the WebSocket
 * connection through ConnectThread, or an HTTP check for a replaced PC connect code. Results reach
 * the UI through the fragment's messageHandler or through a ToastRunnable posted to the main
 * looper.
 */
package app.connect;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;

import org.java_websocket.enums.ReadyState;
import org.json.JSONObject;

/**
 * 1. 异步读取配对密匙 <br>
 * 2. 执行配对连接操作
 *
 */
public final class ConnectRunnable implements Runnable {

	/**
	 * type: 0: fetch code; 1: connect; 2: keep-alive; other: update PC connect code
	 */
	public final int type;
	public final RemoteFragment fragment;

	public ConnectRunnable(final RemoteFragment fragment, final int type) {
		super();
		
		this.type = type;
		this.fragment = fragment;
	}

	@Override
	public void run() {
		final Message message;
		
		final RemoteFragment fragment;
		switch (this.type) {
		// An empty fetch result is shown as "------" and the stored code is cleared. The toast
		// flag is set only when a code was fetched.
		case 0:
			fragment = this.fragment;
			
			message = new Message();
			message.what = 1;
			// getData creates the Bundle and attaches it to the message, so entries put into it
			// below travel with the message.
			final Bundle bundle = message.getData();
			
			final Handler mainHandler = fragment.messageHandler;
	
			String mobile_connect_code = RemoteFragment.fetchMobileCode(fragment);
			final SharedPreferences.Editor editor = fragment.app.prefs.edit();
			if (TextUtils.isEmpty(mobile_connect_code)) {
				mobile_connect_code = "------";
				editor.remove("MOBILE_CONNECT_CODE");
			} else {
				bundle.putBoolean("toast", true);
				editor.putString("MOBILE_CONNECT_CODE", mobile_connect_code);
			}
			editor.apply();
			
			bundle.putString("code", mobile_connect_code);
			
			mainHandler.sendMessage(message);
			// Sent after the code message to the same handler, so message 1 is handled before 3.
			mainHandler.sendEmptyMessage(3);
			break;
		case 1:
			fragment = this.fragment;
			final String mobileCode = fragment.mobileCode.getText().toString().trim();
			final String pcCode = fragment.mobileCodeInput.getText().toString().trim();
			// The toast is shown by posting a ToastRunnable to the main looper, and the connect
			// attempt stops without saving or sending anything.
			if (TextUtils.isEmpty(mobileCode)) {
				new Handler(Looper.getMainLooper()).post(new ToastRunnable(this, 0));
				break;
			}
			if (TextUtils.isEmpty(pcCode)) {
				new Handler(Looper.getMainLooper()).post(new ToastRunnable(this, 1));
				break;
			}

			// The PC code is stored before it is sent, so it is kept even if the later steps fail.
			final SharedPreferences.Editor editor1 = fragment.app.prefs.edit();
			editor1.putString("PC_CONNECT_CODE", pcCode);
			editor1.apply();

			RemoteFragment.postMobileCode2(fragment, mobileCode, pcCode);

			// throws if the fragment is detached
			fragment.requireContext();
			RemoteFragment.broadcastConnect(fragment, 1, DeviceUtil.loadSerialNumber());
			break;
		case 2:
			fragment = this.fragment;
			// With a helper present, only a CLOSED socket triggers a reconnect on a new
			// ConnectThread; states other than OPEN and CLOSED are only logged.
			if (fragment.mRemoteConnectionHelper != null) {
				if (fragment.mRemoteConnectionHelper.getReadyState() == ReadyState.CLOSED) {
					fragment.mainHandler.removeCallbacks(fragment.refreshTask);
					new ConnectThread(fragment, 0).start();
					Log.i(fragment.tag, "WebSocket closed, reconnecting.");
				} else if ((fragment.mRemoteConnectionHelper.getReadyState() != ReadyState.OPEN)) {
					Log.i(fragment.tag, "WebSocket: broken");
				}
			} else {
				// With no helper yet, a connecting ConnectThread is started unless the previous
				// one is still alive, which keeps repeated checks from opening parallel
				// connections.
				if ((fragment.connectThread == null) || !fragment.connectThread.isAlive()) {
					fragment.connectThread = new ConnectThread(fragment, 2);
					fragment.connectThread.start();
				}
				
				Log.i(fragment.tag, "webSocketClient is null!");
			}
			
			// Reschedules this same runnable on mainHandler in every branch, so the check repeats
			// every 10 seconds, from then on on mainHandler's thread, until its callbacks are
			// removed.
			fragment.mainHandler.postDelayed(this, 10 * 1000L);
			
			break;
		default: 
			fragment = this.fragment;
			// throws if the fragment is detached
			fragment.requireContext();
			// A failed request, a non-JSON body or a missing key all end in the catch below; a
			// code other than 200 or an update value of false leaves the PC code unchanged.
			String url = "https://" + fragment.host + "/api/code/tc/s/f/" + DeviceUtil.loadSerialNumber();
			try {
				String result =  DeviceUtil.httpGet(10000, url);
				if (RuntimeConfig.debugEnabled)
					Log.i(fragment.tag, url + ": " + result);
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				if (code == 200) {
					JSONObject dataJson = json.getJSONObject("data");
			
					boolean update = dataJson.getBoolean("update");
					if(update) {
						String newCode = dataJson.getString("newCode");
						
						fragment.updateConnectCode(newCode);
					}
				}
			}catch(Exception e) {
				Log.e(fragment.tag, "updatePCConnectCode():", e);
			}
			
		}
		
	}
	
}
