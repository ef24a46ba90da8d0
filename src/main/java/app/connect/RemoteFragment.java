/*
 * Shows this device's connection code and connects it to PCs through a web service and the local
 * network. onCreateView inflates the views, builds the service host strings, restores a saved PC
 * code, wires the click listeners and starts a ConnectThread. onResume starts a new thread if none
 * is alive and submits a ConnectRunnable, while onPause stops the work by clearing queued
 * refreshes, setting stopped and interrupting the thread. The static helpers do the network work:
 * one fetches PC records from the service, probes each record's IPs over TCP and sends the first
 * reachable one a JSON UDP datagram through sendBroadcastToPC.
 */
package app.connect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.d_2;
import androidx.appcompat.app.WifiUtil;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.device.PhoneUtils;
import app.util.LogHelper;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFragment extends BaseFragment {

	public EditText mobileCodeInput;
	public LinearLayout btnConnect;
	
	public ImageView btnRefresh;
	public TextView mobileCode;
	public ImageView btnShowCode;
	public ImageView btnCopy;
	public Animation animation;
	
	/**
	 * host is the API authority used by every URL below; ecHost is built alongside it on the next
	 * port. Both are set only in onCreateView, so the static helpers need the view to have been
	 * created first.
	 */
	public String host, ecHost;
	/**
	 * This handler runs on the main looper, and updateConnectCode posts its code message through
	 * it.
	 */
	public final d_2 messageHandler = new d_2(this, Looper.getMainLooper(), 17);
	/**
	 * onPause sets this to true as a stop signal, alongside interrupting connectThread.
	 */
	public boolean stopped;
	public ConnectionHelper mRemoteConnectionHelper;
	public final ReentrantLock lock = new ReentrantLock();
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.activity_remote, container, false);
		mobileCodeInput = (EditText) root.findViewById(R.id.input);
		btnConnect = (LinearLayout) root.findViewById(R.id.btn_connect);
		btnRefresh = (ImageView) root.findViewById(R.id.btn_refresh);
		mobileCode = (TextView) root.findViewById(R.id.mobile_connect_code);
		btnShowCode = (ImageView) root.findViewById(R.id.btn_show_code);
		btnCopy = (ImageView) root.findViewById(R.id.btn_copy);
		
		if (RuntimeConfig.debugEnabled) {
			host = RuntimeConfig.host("connect.example") + ":3000";
			ecHost = RuntimeConfig.host("connect.example") + ":3001";
		} else {
			host = RuntimeConfig.host("connect.example") + ":3000";
			ecHost = RuntimeConfig.host("connect.example") + ":3001";
		}
		btnRefresh.setOnClickListener(new ConnectClickListener(this, 0));

		// A previously saved PC code prefills the input; a missing or empty value leaves the input
		// blank.
		String code = app.prefs.getString("PC_CONNECT_CODE", "");
		if (!TextUtils.isEmpty(code)) {
			mobileCodeInput.setText(code);
		}
		btnConnect.setOnClickListener(new ConnectClickListener(this, 1));
		btnShowCode.setOnClickListener(new CodeClickListener(this, 0));
		btnCopy.setOnClickListener(new CodeClickListener(this, 1));
		// This mode-1 thread is not stored in connectThread. Because that field is still null on
		// the first onResume, a second thread in mode 2 also starts there.
		new ConnectThread(this, 1).start();
		return root;
	}
	
	/**
	 * Returns the "message" field only when the JSON reply has "code" 200. A network failure, a
	 * null body, any other code or malformed JSON is logged and yields null. The value 5000 is
	 * passed to httpGet with the URL.
	 */
	public static String fetchMobileCode(RemoteFragment f) {
		String url = "https://" + f.host + "/api/code/mobile";
		String ret = null;
		String rsp = null;
		try {
			rsp = DeviceUtil.httpGet(5000, url);
		} catch (IOException e) {
			Log.e(f.tag, "getMobileCode():", e);
		}
		try {
			if (rsp != null) {
				JSONObject obj = new JSONObject(rsp);
				int code = obj.getInt("code");
				if (code == 200) {
					ret = obj.getString("message");
				} else {
					Log.e(f.tag, "### getMobileCode(): " + rsp);
				}
			} else {
				Log.e(f.tag, "### getMobileCode(" + url + ") return " + rsp);
			}
		} catch (Exception e) {
			Log.e(f.tag, "getMobileCode(" + rsp + "):", e);
		}
		return ret;
	}
	
	public static void postMobileCode2(RemoteFragment f, String mobileCode, String strCode) {
		String url;
		url="https://"+f.host+"/api/data/mobile/up";
		ArrayList<Map<String, String>> ips = PhoneUtils.getAllIpAddresses();
		if (ips==null || ips.size()<=0) {
			Log.e(f.tag, "postMobileCode(): not get mobile MAC and IP.");
			return;
		}
		try {
			if (RuntimeConfig.debugEnabled)
				Log.i(f.tag, "postMobileCode: mobileCode "+mobileCode+", pcCode "+strCode);
			JSONObject jsonObject = new JSONObject();
			f.requireContext();
			jsonObject.put("udid", DeviceUtil.loadSerialNumber());
			jsonObject.put("account", "xxxx");
			f.requireContext();
			jsonObject.put("name", DeviceUtil.getBrandModel());
			jsonObject.put("code", mobileCode);
			jsonObject.put("connectCode", strCode);

			JSONObject content = new JSONObject();
			List<String> list = new ArrayList<String>();
			for (Map<String, String> it : ips) {
				list.add(it.get("ip_address"));
			}
			content.put("ips", TextUtils.join("|", list));
			// content is stored as a string, not a nested object, so the receiver must parse it a
			// second time, as broadcastConnect does.
			jsonObject.put("content", content.toString());
			String rsp = DeviceUtil.postJson(url, jsonObject.toString());
			if (RuntimeConfig.debugEnabled)
				Log.i(f.tag, "postMobileCode: " + rsp);
		} catch (Exception e) {
			Log.e(f.tag, "postMobileCode():", e);
		}		
	}
	
	public static void broadcastConnect(RemoteFragment f, int way, String mobileConnectCode) {
		String url;
		// way 1 selects the "al" path; any other value selects "als".
		if(way==1){
			url = "https://"+f.host+"/api/data/mobile/al/" + mobileConnectCode;
		}else{
			url = "https://"+f.host+"/api/data/mobile/als/" + mobileConnectCode;
		}
		try {
			String rsp = DeviceUtil.httpGet(10000, url);
			if (RuntimeConfig.debugEnabled) {
				Log.i(f.tag, url + ": " + rsp);
			}
			// A null or non-JSON reply throws here and lands in the outer catch, which ends the
			// whole call.
			JSONObject object = new JSONObject(rsp);
			int code = object.getInt("code");
			if (code == 200) { // normal request
				JSONArray arr = object.getJSONArray("data");
				int cnt = arr.length();
				if (cnt > 0) {
					// Records are handled in order, but an exception in any one record skips all
					// the records after it.
					for (int i = 0; i < cnt; i++) {
						JSONObject jsonObject = arr.getJSONObject(i);
						@SuppressWarnings("unused")
						String mobileConnectCode2 = jsonObject.getString("code");
						@SuppressWarnings("unused")
						String code2 = jsonObject.getString("connectCode");
						String udid = jsonObject.getString("udid");
						@SuppressWarnings("unused")
						String account = jsonObject.getString("name");
						JSONObject jsonObject2 = new JSONObject(jsonObject.getString("content"));
						String pcIp = jsonObject2.getString("ips");
						// "ips" uses the "|"-joined format that postMobileCode2 uploads. The pipe
						// is escaped because split takes a regex.
						String[] ipArr = pcIp.split("\\|");
						if (ipArr.length > 0) {
							String reachableIp = null;
							// find the reachable IP address
							for (String s : ipArr) {
								// A new socket is used for each candidate, with a 2000 ms connect
								// timeout. The socket is only a reachability probe, so finally
								// closes it whether the connect succeeded or not.
								Socket socket = new Socket();
								try {
									socket.connect(new InetSocketAddress(s, 11013), 2000);
									reachableIp = s;
									// connection successful
									break;
								} catch (IOException e) {
									if (RuntimeConfig.debugEnabled) {
										Log.e(f.tag, "connect remote PC address " + s + ":", e);
									}
								} finally {
									try {
										socket.close();
									} catch (Exception e2) {
									}
								}
							}
							if (reachableIp != null) {
								// Braces are rewritten before sending, for example "{AB}" becomes
								// "\AB/".
								udid = udid.replace("{", "\\").replace("}", "/");
								String connectPwd = "";
								if (jsonObject.has("connectPwd")) {
									connectPwd = jsonObject.getString("connectPwd");
								}
								// projection is true only when both lock states are 0; otherwise a
								// tdc connection is requested.
								if (MaApplication.socketModeLock.state == 0 && MaApplication.listenerModeLock.state == 0) {
									sendBroadcastToPC(f.requireContext(), udid, reachableIp, true, connectPwd);
								} else{
									sendBroadcastToPC(f.requireContext(), udid, reachableIp, false, connectPwd);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(f.tag, "broadcastConnect:", e);
		}		
	}
	
	/**
	 * Picks the mobile address from Wi-Fi when Wi-Fi is on, and from the hotspot when its AP state
	 * is 13. If neither yields an address, it falls back to the first PhoneUtils entry, using that
	 * entry's "name" as the MAC. mobileMac starts as the text "NULL" and becomes null only on the
	 * failure paths, and a null MAC aborts the send.
	 */
	public static void sendBroadcastToPC(Context context, String udid, String pcIp, boolean projection, String connectPwd) {
		String mobileMac = "NULL";
		String mobileIp = null;
		DatagramSocket socket = null;
		WifiUtil wifiHelper = WifiUtil.getInstance(context);
		if (wifiHelper.isWifiEnabled()) {
			wifiHelper.refreshConnectionInfo();
			if (((WifiManager) wifiHelper.wifiManager).getConnectionInfo() != null) {
				mobileIp = WifiUtil.formatIp(wifiHelper.getIpAddress());
				if (mobileIp.equals("0.0.0.0")) {
					wifiHelper.reconnect();
					mobileIp = WifiUtil.formatIp(wifiHelper.getIpAddress());
				}
			}else{
				Log.e("===", "get wifi connect info failure when attempt to connect PC.");
				mobileMac = null;
			}
		} else {
			int state = wifiHelper.getWifiApState();
			mobileIp = WifiUtil.getHotspotIp();
			if (state != 13) {
				Log.e("===", "WiFi unable when attempt to connect PC.");
				mobileMac = null;
				mobileIp = null;
			}
		}
		ArrayList<Map<String, String>> ips = null;
		// The fallback runs only when neither Wi-Fi nor the hotspot produced an address. An empty
		// list leaves mobileMac null, which aborts the send below.
		if (mobileIp == null) {
			ips = PhoneUtils.getAllIpAddresses();
			if (ips != null && ips.size() > 0) {
				mobileIp = ips.get(0).get("ip_address");
				mobileMac = ips.get(0).get("name");
			}
		}
		if (mobileMac == null) {
			mobileMac = null;
		}
		if (mobileMac == null) {
			Log.e("sendBroadcastToPC", "not get mobile's MAC address when send broadcast.");
			return ;
		}
		// The address list is read again so that all local addresses, not just the first, go into
		// "ip_address" joined with "|".
		ips = PhoneUtils.getAllIpAddresses();
		if (ips == null || ips.isEmpty()) {
			Log.e("sendBroadcastToPC", "not get mobile's ip address when send broadcast.");
			return ;
		}
		List<String> list = new ArrayList<String>();
		for (Map<String, String> it : ips) {
			list.add(it.get("ip_address"));
		}
		String deviceSN = DeviceUtil.loadSerialNumber();
		try {
			JSONObject obj = new JSONObject();
			obj.put("imei", deviceSN);
			obj.put("ap_mac", mobileMac);		
			obj.put("ip_address", TextUtils.join("|", list));
			obj.put("sdk_int", android.os.Build.VERSION.SDK_INT);
			obj.put("pc_serial_number", udid);
			obj.put("connect_password", connectPwd);
			obj.put("device_name", DeviceUtil.getBrandModel());
			// Exactly one of the "projection" or "tdc_connect" keys is set, and it is always set
			// to true.
			if (projection) {
				obj.put("projection", true);
			} else {
				obj.put("tdc_connect", true);
			}
			
			InetAddress receiverAddress;
			// A null pcIp sends to the address RuntimeConfig maps the limited-broadcast string to,
			// instead of to a single PC.
			if (pcIp == null) {
				receiverAddress = InetAddress.getByName(RuntimeConfig.host("255.255.255.255"));
			} else {
				receiverAddress = InetAddress.getByName(pcIp);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(obj.toString().getBytes());
			// The payload is the JSON text encoded with the platform default charset and sent to
			// RuntimeConfig.dataPort.
			DatagramPacket dp = new DatagramPacket(bytes.toByteArray(), bytes.size(), receiverAddress, RuntimeConfig.dataPort);
			socket = new DatagramSocket();
			socket.send(dp);
			Log.i("sendBroadcastToPC", "send UDP to " + receiverAddress.getHostAddress() + ": " + obj);
		} catch (Exception e) {
			Log.i("sendBroadcastToPC", "send broadcast:", e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}		
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// A new mode-2 thread starts only if none is alive, but a mode-3 ConnectRunnable is
		// submitted on every resume.
		if (connectThread == null || !connectThread.isAlive()) {
			connectThread = new ConnectThread(this, 2);
			connectThread.start();
		}
		MaApplication.runTask(new ConnectRunnable(this, 3));
		// A value of 1 masks the code with a password input type and the pwd_show icon; any other
		// value shows the code as visible text.
		int b = app.prefs.getInt("SHOW_CONNECT_CODE", 0);
		if(b==1){
			btnShowCode.setImageResource(R.drawable.pwd_show);
			mobileCode.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else{
			btnShowCode.setImageResource(R.drawable.pwd_hide);
			mobileCode.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}
	
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public ConnectThread connectThread;
	/**
	 * onPause removes any pending posts of this runnable from mainHandler, so no refresh fires
	 * while the fragment is paused.
	 */
	public final ConnectRunnable refreshTask = new ConnectRunnable(this, 2);
	
	@Override
	public final void onPause() {
		super.onPause();
		if (connectThread != null) {
			// The stop steps go through the fragment reference held by the thread.
			RemoteFragment fragment = connectThread.fragment;
			fragment.mainHandler.removeCallbacks(fragment.refreshTask);
			fragment.stopped = true;
			connectThread.interrupt();
			if (fragment.mRemoteConnectionHelper != null)
				fragment.mRemoteConnectionHelper.stop();
			// Clearing the field lets the next onResume start a fresh thread.
			connectThread = null;
		}
	}
	
	/**
	 * Posts the code to the main-thread handler before any network work, so the UI update does not
	 * wait on the request. It then reports status "0" and from "1" with the serial number to the
	 * update endpoint. IO and JSON errors propagate to the caller.
	 */
	public final void updateConnectCode(String code) throws IOException, JSONException {
		Message msg = new Message();
		msg.what = 4;
		msg.getData().putString("code", code);
		if (messageHandler != null)
			messageHandler.sendMessage(msg);
		JSONObject obj = new JSONObject();
		requireContext();
		obj.put("udid", DeviceUtil.loadSerialNumber());
		obj.put("status", "0");
		obj.put("from", "1");
		String rsp = DeviceUtil.postJson("https://"+host+"/api/code/tc/s/update", obj.toString());
		if (RuntimeConfig.debugEnabled)
			LogHelper.log("update PC connection code: ", rsp, tag);		
	}
}
