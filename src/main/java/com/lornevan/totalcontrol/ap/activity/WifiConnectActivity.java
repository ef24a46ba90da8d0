/*
 * Shows the Wi-Fi connection screen: whether the connection process runs, the device's IP
 * addresses in a collapsible list, and panels for restoring password-free connection and
 * connecting now. onResume may broadcast a key-3 interface change and return early. Otherwise it
 * creates a WifiHandler, registers wifiReceiver for Wi-Fi state and scan results, renders once
 * through updateWifiState and schedules message 1 after 2 s. onPause undoes this: it clears the
 * handler's messages 1, 3 and 4, nulls the handler and unregisters the receiver. State is carried
 * between renders in handler, ipList and the tag on wifiAutoConnect.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.lib.image.ImageLoader;
import core.base.app.util.DeviceUtils;
import core.base.app.util.WifiStateHelper;
import core.base.app.ui.activity.WifiHandler;
import core.base.app.ui.activity.AutoConnectClickListener;
import core.base.app.ui.activity.ConnectNowClickListener;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.USBService;
import projection.ProjectionServerConnection;
import com.lornevan.totalcontrol.root.MaApplication;

import java.util.List;
import java.util.Map;

/**
 * @ProjectName: TotalControl
 * @Description: WiFi连接
 */
public class WifiConnectActivity extends BaseActivity {
	public ImageLoader imageLoader;
	public Bitmap qrBitmap;
	/**
	 * Only non-null between onResume and onPause. The receiver's background task copies it into a
	 * local before sending, because onPause can null it on the main thread.
	 */
	public Handler handler;
	
	public ImageView wifiIcon;
	public TextView wifiText;
	public TextView wifiStateUnableText;
	public LinearLayout wifiStateEnable;
	public LinearLayout wifiStateUnable;
	public LinearLayout ipAddressPart;
	public LinearLayout ipAddressContainer;
	public LinearLayout ipAddressToastPart;
	public TextView ipAddressToastText;
	public ImageView ipAddressToastImg;
	public RelativeLayout partLockMa;
	
	public LinearLayout wifiAutoConnect;					//WiFi免密连接
	public LinearLayout wifiRestoreAutoConnectGroup;		//恢复免密连接
	public LinearLayout lineRestoreAutoConnect;			//免密连接恢复按钮
	public Button btnWifiRestoreAutoConnect;				//恢复免密连接按钮
	public LinearLayout lineRestoringAutoConnect;			//正在恢复免密连接
	public ImageView imgRestoringAutoConnect;				//正在恢复免密连接图标
	public TextView wifiRestoringAutoConnectDesc;			//正在恢复免密连接文字
	
	public LinearLayout partWifiConnectNowGroup;			//立刻连接
	public TextView connectNowDesc;						//立刻连接描述
	public Button connectNowButton;						//立刻连接按钮
	
	/**
	 * Holds the addresses from the last render, each read through the "ip_address" key, and is
	 * compared with the fresh list to decide whether the IP views must be rebuilt. It is null
	 * while no addresses are shown, and the toast click listener reads it at click time.
	 */
	public List<Map<String, String>> ipList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.ap_wifi_connect_layout);
		
		wifiIcon = (ImageView) findViewById(R.id.wifi_icon);
		wifiText = (TextView) findViewById(R.id.wifi_text);
		TextView ipText = (TextView) findViewById(R.id.ip_address);
		wifiStateUnableText = (TextView) findViewById(R.id.wifi_state_unable_text);
		wifiStateEnable = (LinearLayout) findViewById(R.id.wifi_state_enable);
		wifiStateUnable = (LinearLayout) findViewById(R.id.wifi_state_unable);
		ipAddressPart = (LinearLayout) findViewById(R.id.ip_address_part);
		ipAddressContainer = (LinearLayout) findViewById(R.id.ip_address_container);
		ipAddressToastPart = (LinearLayout) findViewById(R.id.ip_address_toast_part);
		ipAddressToastText = (TextView) findViewById(R.id.ip_address_toast_text);
		ipAddressToastImg = (ImageView) findViewById(R.id.ip_address_toast_img);
		
		partLockMa = (RelativeLayout) findViewById(R.id.part_lock_ma);
		
		wifiAutoConnect = (LinearLayout) findViewById(R.id.wifi_auto_connect);
		wifiRestoreAutoConnectGroup = (LinearLayout) findViewById(R.id.wifi_restore_auto_connect_group);
		lineRestoreAutoConnect = (LinearLayout) findViewById(R.id.line_restore_auto_connect);
		btnWifiRestoreAutoConnect = (Button) findViewById(R.id.btn_wifi_restore_auto_connect);
		lineRestoringAutoConnect = (LinearLayout) findViewById(R.id.line_restoring_auto_connect);
		imgRestoringAutoConnect = (ImageView) findViewById(R.id.img_restoring_auto_connect);
		wifiRestoringAutoConnectDesc = (TextView) findViewById(R.id.wifi_restoring_auto_connect_desc);
		partWifiConnectNowGroup = (LinearLayout) findViewById(R.id.part_wifi_connect_now_group);
		connectNowButton  = (Button) findViewById(R.id.btn_wifi_connect_now);
		connectNowDesc  = (TextView) findViewById(R.id.wifi_connect_now_des);
		
	}
	
	@Override
	public void onPause() {
		Log.i("WifiConnectActivity", "onPause()");
		super.onPause();
		// Clearing the tag makes the next updateWifiState treat the password-free panel as not set
		// up, so it is shown and its listeners are wired again.
		wifiAutoConnect.setTag(null);
		// Pending messages are removed before the field is nulled, so that delayed messages do not
		// reach a paused screen.
		if(handler != null){
			handler.removeMessages(1);
			handler.removeMessages(4);
			handler.removeMessages(3);
			handler = null;
		}
		// onResume can return before registering the receiver, and unregistering an unknown
		// receiver throws IllegalArgumentException, so the failure is swallowed.
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Throwable t) {
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.i("WifiConnectActivity", "onResume");
		
		int connectModel = appConfig.getConnectModel();
		boolean isJavaSocketConected = appConfig.isJavaSocketConnected();
		Log.i("WifiConnectActivity", "connectModel "+connectModel+", isJavaSocketConected "+isJavaSocketConected);
		
		//switch to conn
		if(MaApplication.maState == 3){
			Log.i("WifiConnectActivity", " onResume=>container");
			Intent intent = new Intent("broadcast.change.interface");
			intent.putExtra("key", 3);
			WifiConnectActivity.this.sendBroadcast(intent);
			return;
		}
		
		if(connectModel == 7){
			if(isJavaSocketConected){
				boolean isProjectionConected = false;
				// Below API 21 the projection state is never queried and stays false, so the
				// screen always goes on to the Wi-Fi setup below.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					ProjectionServerConnection sp = ProjectionServerConnection.getInstance(null);
					isProjectionConected = sp.isProjectionConnected2();
				}
				Log.i("WifiConnectActivity", "connectModel "+connectModel+", isJavaSocketConected "+isJavaSocketConected+", isProjectionConected "+isProjectionConected);
				if(isProjectionConected ){
					Intent intent = new Intent("broadcast.change.interface");
					intent.putExtra("key", 3);
					WifiConnectActivity.this.sendBroadcast(intent);
					return;
				}
			}
		}
		
		// The handler runs on the main looper, so messages posted from executor threads are
		// handled on the UI thread.
		handler = new WifiHandler(this, Looper.getMainLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		WifiConnectActivity.this.registerReceiver(wifiReceiver, filter);

		// Any maState other than 0 is treated as the process running. State 0 is rechecked off the
		// main thread by the receiver.
		updateWifiState(MaApplication.maState != 0);
		handler.sendEmptyMessageDelayed(1, 2000L);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DeviceUtils.recycleBitmap(null);
		DeviceUtils.recycleBitmap(qrBitmap);
	}

	/**
	 * Renders the whole screen from the casRunning flag, the current IP list and the stored client
	 * records. It can be called repeatedly; the IP views are only rebuilt when the address list
	 * changed or none are shown.
	 */
	public void updateWifiState(boolean casRunning) {
		Log.i("WifiConnectActivity", "isCProcessRunning "+casRunning);
		MaApplication ma_app = (MaApplication) this.getApplication();

		WifiStateHelper wifiStateHelper = WifiStateHelper.getInstance(ma_app);
		boolean isWifiEnabled = wifiStateHelper.isWifiEnabled();
		
		String client_info = ma_app.sharedPreferences.getString("client_info", null);
		String currentMac = wifiStateHelper.getCurrentMac();
		boolean isHasRestoreAutoConnect = false;
		
		// client_info is split into records on '=' and each record into fields on '&'. Field 1 is
		// compared with the current MAC and field 2 with "true". For example,
		// "x&AA:BB&true=y&CC:DD&false" with current MAC AA:BB enables the restore option. The
		// check only runs when maState is 1, Wi-Fi is enabled and both strings exist.
		if (MaApplication.maState == 1 && isWifiEnabled && client_info != null && currentMac != null) {
			String[] clientinfo_splitByApp = client_info.split("=");
			for (String element : clientinfo_splitByApp) {
				String[] clientinfo_splitByParam = element.split("&");
				if (clientinfo_splitByParam[1].equals(currentMac)) {
					if (clientinfo_splitByParam[2].equals("true")) {
						isHasRestoreAutoConnect = true;
						break;
					}
				}
			}
		}

		//未开启CAS连接
		if (!casRunning) {
			wifiIcon.setImageResource(R.drawable.icon_wifi_dis);
			wifiText.setText(R.string.text_TCP_connection_invalid);
			wifiText.setTextColor(getResources().getColor(R.color.gray2));
			wifiStateEnable.setVisibility(View.GONE);
			wifiStateUnable.setVisibility(View.VISIBLE);
			ipAddressPart.setVisibility(View.GONE);
			ipAddressContainer.removeAllViews();
			ipAddressToastPart.setOnClickListener(null);
			// Setting this to null makes the next running render count the list as changed and
			// rebuild the IP views.
			ipList = null;
			wifiStateUnableText.setText(R.string.text_wifi_unavailabile);
			
			if(partLockMa.getVisibility() != View.VISIBLE){
				partLockMa.setVisibility(View.VISIBLE);
			}
			// A new listener is set on every render and replaces the previous one.
			partLockMa.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(getString(R.string.lock_ma_url));
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
			
		} 
		//开启CAS连接
		else {
			boolean ipAddressChanged;
			List<Map<String, String>> ips = DeviceUtils.getIpAddressList();
			// The list counts as changed when either list is null or empty, or the sizes differ.
			// Otherwise each new IP must appear somewhere in the old list, so order does not
			// matter: old [A,B] and new [B,A] is unchanged, while new [A,C] is changed.
			if(ipList == null || ips == null || ipList.size() != ips.size() || ipList.size() == 0){
				ipAddressChanged = true;
			}else{
				//列表大小没变，判断IP有没有改变，默认所有IP都没变化
				ipAddressChanged = false;
				for(int i=0; i<ips.size(); i++){
					String ip = ips.get(i).get("ip_address");
					
					boolean isIpExisted = false;
					for(Map<String, String> map:ipList){
						String oldIp = map.get("ip_address");
						if(oldIp.equals(ip)){
							isIpExisted = true;
							break;
						}
					}
					//有一个IP不存在，说明IP有变化
					if(!isIpExisted){
						ipAddressChanged = true;
						break;
					}
				}
			}

			// ipList must be updated before updateIpToast runs, because that method reads the
			// field rather than a parameter.
			ipList = ips;
			// IP地址未获取到
			if (ips == null || ips.size() == 0) {
				wifiIcon.setImageResource(R.drawable.icon_wifi_dis);
				wifiText.setText(R.string.text_connect_model_wifi);
				wifiText.setTextColor(getResources().getColor(R.color.gray2));
				wifiStateEnable.setVisibility(View.GONE);
				wifiStateUnable.setVisibility(View.VISIBLE);
				ipAddressPart.setVisibility(View.GONE);
				ipAddressContainer.removeAllViews();
				ipAddressToastPart.setOnClickListener(null);
				// This undoes the assignment just above, so an empty result is always stored as
				// null.
				ipList = null;
				wifiStateUnableText.setText(R.string.text_wifi_colse);
			}
			// IP地址获取到
			else {
				Log.i("WifiConnectActivity", "ChildCount " + ipAddressContainer.getChildCount() + ", ipAddressChanged " + ipAddressChanged);
				wifiIcon.setImageResource(R.drawable.icon_wifi);
				wifiText.setText(R.string.text_connect_model_wifi);
				wifiText.setTextColor(getResources().getColor(R.color.black));
				// When the password-free restore applies, the enabled-state block is hidden and
				// the auto-connect panel below is shown instead.
				if(isHasRestoreAutoConnect){
					wifiStateEnable.setVisibility(View.GONE);
				}else{
					wifiStateEnable.setVisibility(View.VISIBLE);
				}
				wifiStateUnable.setVisibility(View.GONE);
				if(ipAddressPart.getVisibility() != View.VISIBLE){
					ipAddressPart.setVisibility(View.VISIBLE);
				}
				// The views are only rebuilt when some already exist and the list changed. The
				// first render, with no children, goes to updateIpToast, and an unchanged list
				// with children leaves the views as they are.
				if(ipAddressContainer.getChildCount() > 0 &&  ipAddressChanged){
					// The toast is hidden when the last render had one address. In that case, or
					// when there is one address now, the views are reset to the collapsed
					// single-address form.
					if(ipAddressToastPart.getVisibility() == View.GONE || ips.size() == 1){
						//IP被更新了，折叠状态下 更新toast的值，或者唯一IP更新了
						updateIpToast();
					}else{
						//IP被更新了，展开状态
						if(ipAddressToastText.getText().equals(getString(R.string.ip_address_toast_text_hide))){
							//展开状态
							ipAddressContainer.removeAllViews();
							for(Map<String, String> map:ips){
								String ipNow = map.get("ip_address");
								View itemView = createIpItem(ipNow);
								ipAddressContainer.addView(itemView);
							}
							ipAddressContainer.invalidate();
						}else{
							//折叠状态，只更新第一个IP
							ipAddressContainer.removeAllViews();
							String ipFirst = ips.get(0).get("ip_address");
							View itemView = createIpItem(ipFirst);
							ipAddressContainer.addView(itemView);
							ipAddressContainer.invalidate();
							// The count shown is the number of hidden addresses. For example, 4
							// addresses give "3" with the _show_2 string, and 2 addresses give "1"
							// with the plain show string.
							if(ips.size() > 2){
								ipAddressToastText.setText(getString(R.string.ip_address_toast_text_show_2, (ips.size()-1)+""));
							}else{
								ipAddressToastText.setText(getString(R.string.ip_address_toast_text_show, (ips.size()-1)+""));
							}
						}
					}
				}else if (ipAddressContainer.getChildCount() == 0) {
					updateIpToast();
				}
			}

			//隐藏 lock_ma 部分
			partLockMa.setVisibility(View.GONE);
			partLockMa.setOnClickListener(null);

		}

		// This helper is handed to the connect-now click listener when the panel is set up.
		final WifiStateHelper helper = WifiStateHelper.getInstance(getApplicationContext());

		// 隐藏 WiFi免密连接
		if (!isHasRestoreAutoConnect) {
			if (wifiAutoConnect.getVisibility() == View.VISIBLE) {
				wifiAutoConnect.setVisibility(View.GONE);
				wifiAutoConnect.setTag(0);
			}
		}
		// 展示 WiFi免密连接
		else if (wifiAutoConnect.getTag() == null || (int) wifiAutoConnect.getTag() != 1) {
			wifiAutoConnect.setVisibility(View.VISIBLE);
			wifiAutoConnect.setTag(1);

			// With "wifi_autoconnect_flag" set, the restore button is shown, wired to
			// AutoConnectClickListener, and paired with prompt 1. Without it, the restore group is
			// hidden and prompt 2 is used. The connect-now button is wired in both cases.
			if(appConfig.preferences.getBoolean("wifi_autoconnect_flag", false)){
				wifiRestoreAutoConnectGroup.setVisibility(View.VISIBLE);
				lineRestoreAutoConnect.setVisibility(View.VISIBLE);
				lineRestoringAutoConnect.setVisibility(View.GONE);
				
				partWifiConnectNowGroup.setVisibility(View.VISIBLE);
				connectNowDesc.setText(R.string.wifi_connect_now_prompt_1);
				View.OnClickListener listener = new AutoConnectClickListener(this);
				btnWifiRestoreAutoConnect.setOnClickListener(listener);
			}else {
				wifiRestoreAutoConnectGroup.setVisibility(View.GONE);
				
				partWifiConnectNowGroup.setVisibility(View.VISIBLE);
				connectNowDesc.setText(R.string.wifi_connect_now_prompt_2);
				btnWifiRestoreAutoConnect.setOnClickListener(null);
			}
			View.OnClickListener listener = new ConnectNowClickListener(this,helper);
			connectNowButton.setOnClickListener(listener);
		}
		
	}
	
	/**
	 * The item is inflated with no parent, so its root layout attributes are not applied; addView
	 * then gives it the container's default layout params.
	 */
	public View createIpItem(String ipAddr){
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View itemView = inflater.inflate(R.layout.layout_ip_address_item, null);
		TextView ipAdderssText = (TextView) itemView.findViewById(R.id.ip_address);
		ipAdderssText.setText(ipAddr);
		return itemView;
	}
	
	/**
	 * Resets the IP list to the collapsed form: only the first address is shown, with the toast
	 * and a down arrow when there are more. It requires ipList to be non-null and non-empty, which
	 * both callers guarantee by calling it only after a non-empty list was stored.
	 */
	public void updateIpToast() {
		ipAddressContainer.removeAllViews();
		String ipFirst = ipList.get(0).get("ip_address");
		View itemView = createIpItem(ipFirst);
		ipAddressContainer.addView(itemView);
		
		if(ipList.size() > 1){
			ipAddressToastPart.setVisibility(View.VISIBLE);
			if(ipList.size() > 2){
				ipAddressToastText.setText(getString(R.string.ip_address_toast_text_show_2, (ipList.size()-1)+""));
			}else{
				ipAddressToastText.setText(getString(R.string.ip_address_toast_text_show, (ipList.size()-1)+""));
			}
			
			ipAddressToastImg.setImageResource(R.drawable.arrow_down);
			// The listener reads ipList and the toast text at click time, so each click toggles
			// against the latest list rather than the one present when it was set.
			ipAddressToastPart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A later render can set ipList to null while this listener is still attached.
					if(ipList == null || ipList.size() ==0){
						Log.e("WifiConnectActivity", "ipsLast is null when click event happened");
					} else {
						if(ipAddressToastText.getText().equals(getString(R.string.ip_address_toast_text_hide))){
							//如果当前是展开状态，那么折叠起来
							if(ipList.size() > 2){
								ipAddressToastText.setText(getString(R.string.ip_address_toast_text_show_2, (ipList.size()-1)+""));
							}else{
								ipAddressToastText.setText(getString(R.string.ip_address_toast_text_show, (ipList.size()-1)+""));
							}
							ipAddressContainer.removeAllViews();
							String ipNow = ipList.get(0).get("ip_address");
							View itemView = createIpItem(ipNow);
							ipAddressContainer.addView(itemView);
							ipAddressContainer.invalidate();
							
							ipAddressToastImg.setImageResource(R.drawable.arrow_down);
						}else{
							//如果当前是折叠状态，那么展开
							ipAddressContainer.removeAllViews();
							String ipNow;
							for(Map<String, String> map:ipList){
								ipNow = map.get("ip_address");
								View itemView = createIpItem(ipNow);
								ipAddressContainer.addView(itemView);
							}
							ipAddressContainer.invalidate();
							
							ipAddressToastText.setText(R.string.ip_address_toast_text_hide);
							ipAddressToastImg.setImageResource(R.drawable.arrow_up);
						}
					}
				}
			});
		}else{
			ipAddressToastPart.setVisibility(View.GONE);
			ipAddressToastPart.setOnClickListener(null);
		}
	}
	
	/**
	 * 广播接收器
	 */
	public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		// For either action, when the handler exists and maState is 0, the blocking process check
		// runs on the shared executor. Its result comes back to the main thread as message 2, with
		// arg1 set to 1 or 0. In every other case the screen is rendered directly as running.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("WifiConnectActivity", "receive MSG:"+action);
	
			if (action.equals(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if (handler != null && MaApplication.maState == 0) {
					MaApplication.executor.execute(new Runnable() {
						public void run() {
							boolean casRunning = USBService.isCProcessRunning(10);
							Message msg = new Message();
							msg.what = 2;
							msg.arg1 = casRunning ? 1 : 0;
							// The field is copied to a local because onPause may null it on the
							// main thread between the check and the send.
							Handler h = handler;
							if (h != null) {
								h.sendMessage(msg);
							}
						}
					});
				} else {
					updateWifiState(true);
				}
			}
		}
	};
}
