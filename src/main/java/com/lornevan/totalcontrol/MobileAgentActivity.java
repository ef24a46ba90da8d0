/*
 * Main screen of the agent. It shows the device maker, the Android release, the IMEI and the
 * current Wi-Fi and mobile addresses, keeps the USB service running while visible, and gates the
 * coordinate, config and framebuffer screens behind a login checked against stored preferences.
 * Clicks are routed through onClick, and a successful check in showAuthDialog sends its flag to
 * coordinateHandler, which opens the matching screen. The static loggedIn flag is cleared on every
 * onPause. The exit button sets the static exiting flag and stops broadcasts, then exitHandler
 * stops the services and kills the process after a delay.
 */
package com.lornevan.totalcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.accessibility.AccessibilityUtils;
import app.util.ServiceHelper;

import c.i.a.CancelClickListener;
import c.i.a.DismissClickListener;
import c.i.a.LoginClickListener;
import c.i.a.SaveSettingsListener;
import c.i.a.d0.PrefKeys;
import c.i.a.g0.CompatUtils;
import c.i.a.g0.DeviceUtils;
import c.i.a.y.DatabaseHelper;

import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.ap.service.LockScreen;
import com.lornevan.totalcontrol.conf.FbConfActivity;
import com.lornevan.totalcontrol.conf.STConfCreatorActivity;
import com.lornevan.totalcontrol.mm.activity.ViewCoordinateActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * MobileAgent的主界面
 * 
 */
public class MobileAgentActivity extends BaseActivity implements OnClickListener {

	/**
	 * The login flag that coordinateHandler acts on. Flags 1 and 2, sent from the config and
	 * framebuffer entries, open STConfCreatorActivity and FbConfActivity.
	 */
	protected static final int COORDINATE = 3;
	public TextView addressView;
	public TextView androidVersionView;
	public RelativeLayout configLayout;

	public MaApplication application;

	/**
	 * Recreated on each selection of the order-100 menu item in onOptionsItemSelected.
	 */
	public AlertDialog networkSetDialog;
	/**
	 * Stored account and hashed password, reloaded from preferences each time showAuthDialog runs
	 * and compared with the typed input there.
	 */
	public String account;
	public String password;
	/**
	 * Carries the delayed goHome runnable posted in onCreate; onStop removes all its callbacks.
	 */
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * True between onStop and onRestart; goHome does nothing while it is set.
	 */
	public boolean stopped = false;

	// 关闭
	public TextView exitButton;
	public RelativeLayout feedbackLayout;
	public TextView imeiView;
	public NetworkChangeReceiver networkReceiver;
	public TextView loginButton;
	public TextView phoneTypeView;
	public RelativeLayout coordinateLayout;
	/**
	 * Static, so it is shared by every instance; set by a successful check in showAuthDialog and
	 * cleared in onPause.
	 */
	public static boolean loggedIn = false;
	/**
	 * Set by the exit button; once set, onCreate ends the process instead of building the screen.
	 */
	public static boolean exiting = false;
	/**
	 * LockScreen admin component, created lazily in onStart or on exit and reused afterwards.
	 */
	public static ComponentName adminComponent;
	/** Set when the config editor or the framebuffer detection pauses. */
	public static boolean confPaused;
	public static boolean fbConfPaused;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_exit:// 点击退出键后就关闭服务
			Log.i("===MobileAgentActivity===", "exitApp()");
			exiting = true;
			application.exiting=true;
			// Disabling the button keeps a second click from queuing a second exit message.
			exitButton.setEnabled(false);
			Toast.makeText(this, R.string.text_prompty_exit, Toast.LENGTH_LONG)
					.show();
			// 停止所有广播
			BroadcastStatic.send(
					getApplicationContext(),
					new Intent("broadcast.stop.all.broadcast"));
			if (CompatUtils.isControllerEdition()) {
				try {
					// The exception is thrown and caught at once, so in the controller edition the
					// catch block always runs: it logs the stack trace, drops the LockScreen
					// device-admin grant and closes the database.
					throw new RuntimeException(
							"you should call init() before getInstance().");
				} catch (Exception e) {
					Log.e("===MobileAgentActivity===", "exit:", e);
					try {
						// 取消cs设备管理权限
						DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
						if (adminComponent == null) {
							adminComponent = new ComponentName(this,
									LockScreen.class);
						}
						policyManager.removeActiveAdmin(adminComponent);
					} catch (Exception e2) {
						Log.e("===MobileAgentActivity===", "",e2);
					}
					DatabaseHelper.getInstance(this).close();
				}
			}
			// exitHandler receives this message two seconds later and stops the services before
			// killing the process.
			exitHandler.sendEmptyMessageDelayed(0, 2000);
			break;
		case R.id.btn_login:// 登陆
			Context context = getApplicationContext();
			// The dialog is built on this activity, so it shows without the system alert window
			// type, which Android 8 and later refuse to apps.
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.create();
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.login_layout, null);
			final EditText accoutText = (EditText) view
					.findViewById(R.id.accout);
			final EditText passwordText = (EditText) view
					.findViewById(R.id.password);
			final Button okButton = (Button) view.findViewById(R.id.btn_ok);
			Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
			View lineView = view.findViewById(R.id.v_line);
			lineView.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);

			cancelButton.setOnClickListener(new CancelClickListener(this,
					dialog));
			okButton.setOnClickListener(new LoginClickListener(this,
					accoutText, passwordText, dialog));

			dialog.setView(view, 0, 0, 0, 0);

			// Before Android 8, and only when overlay drawing is allowed, the dialog is raised to
			// the system alert type so it can show above other windows.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && AccessibilityUtils.canDrawOverlays(this)) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			dialog.show();
			break;

		case R.id.rl_main_conf:// 需要登录验证
			// In the controller edition, a click while logged out asks for the login with flag 1;
			// outside that edition the click does nothing.
			if (CompatUtils.isControllerEdition()){
				if (!loggedIn){
					showAuthDialog(this, application.prefs, 1);
				}
			}
			break;
		case R.id.rl_main_fb:// 需要登录验证
			if (CompatUtils.isControllerEdition()) {
				if (!loggedIn) {
					showAuthDialog(this, application.prefs, 2);
				}
			} 
			break;
		case R.id.coordinate:
			// The coordinate entry needs the login in every edition; once loggedIn is set, it
			// opens directly until the next onPause.
			if (!loggedIn) {
				showAuthDialog(this, application.prefs, COORDINATE);
			} else {
				startActivity(new Intent(this, ViewCoordinateActivity.class));
			}
			break;
		}
	}

	// 回到桌面
	public static void goHome(MobileAgentActivity activity, Activity target) {
		// Skipped once this activity is finishing or stopped, so a timeout that fires late does
		// not bring the home screen over whatever the user opened.
		if (!activity.isFinishing() && !activity.stopped) {
			Log.i("MobileAgent", "======== goHome =========");
			 Intent intent = new Intent();  
			 intent.setAction(Intent.ACTION_MAIN);
			 intent.addCategory(Intent.CATEGORY_HOME);
			 target.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the exit button has set exiting, any new instance ends the process here before
		// inflating a layout.
		if (exiting) {
			System.exit(0);
			return;
		}
		
		DatabaseHelper.getInstance(this);
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		application = (MaApplication) getApplication();
		exitButton = (TextView) findViewById(R.id.btn_exit);
		exitButton.setVisibility(View.VISIBLE);
		exitButton.setOnClickListener(this);
		loginButton = (TextView) findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
		phoneTypeView = (TextView) findViewById(R.id.phoneTypeDes);
		phoneTypeView.setText(android.os.Build.MANUFACTURER.toUpperCase());
		androidVersionView = (TextView) findViewById(R.id.androidVersionID);
		androidVersionView.setText("Android " + android.os.Build.VERSION.RELEASE);
		imeiView = (TextView) findViewById(R.id.phoneIMEIID);
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// Falls back to the SIM serial when no device id is returned; if either call throws,
			// for example without the phone-state permission, the view shows the current time in
			// milliseconds instead.
			String imei = tm.getDeviceId();
			if (imei == null) {
				imei = tm.getSimSerialNumber();
			}
			imeiView.setText("IMEI:" + imei);
		} catch (Exception e) {
			Log.e("USBDebug", "Get IMEI failed : [" + e.getMessage() + "]");
			imeiView.setText("IMEI:" + System.currentTimeMillis());
		}

		configLayout = (RelativeLayout) findViewById(R.id.rl_main_conf);
		configLayout.setOnClickListener(this);
		feedbackLayout = (RelativeLayout) findViewById(R.id.rl_main_fb);
		feedbackLayout.setOnClickListener(this);
		addressView = (TextView) findViewById(R.id.rl_main_text_address);

		StringBuffer buffer = new StringBuffer();
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// If either network lookup throws, the catch below logs it and the address view keeps
			// its inflated text.
			Boolean mobConn = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE)
					.isConnectedOrConnecting();
			Boolean wifiConn = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI)
					.isConnectedOrConnecting();
			if (wifiConn) {
				buffer.append("Wifi:" + getWifiIpAddress() + "<br>");
			}
			if (mobConn) {
				buffer.append("3G:" + getLocalIp());
			}
			Spanned span = Html.fromHtml(buffer.toString());
			addressView.setText(span);
		} catch (Throwable t) {
			Log.e("===MobileAgentActivity===", "",t);
		}
		// The timeout extra is a count of seconds as a string: "30" schedules goHome after 30000
		// ms. Zero or a negative value schedules nothing, and a non-numeric value throws from
		// Integer.valueOf.
		String timeoutString = getIntent().getStringExtra("timeout");
		Log.d("MobileAgent", "timeout:" + timeoutString);
		if (!TextUtils.isEmpty(timeoutString)) {
			int timeout = Integer.valueOf(timeoutString);
			if (timeout > 0) {
				mainHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						goHome(MobileAgentActivity.this,
								MobileAgentActivity.this);
					}
				}, timeout * 1000);
			}
		}

		// Registered here and unregistered in onDestroy; the receiver rebuilds the address text on
		// connectivity changes and on the two custom actions, and reads no extras from any of
		// them.
		networkReceiver = new NetworkChangeReceiver();
		// 注册网络变化广播变化
		IntentFilter filter = new IntentFilter(
				"NETWORK_CONNECTED_STATUS");
		filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("update_login_text");
		registerReceiver(networkReceiver, filter);
	}

	// 捕获屏幕按键事件

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is reported as unhandled. Back sends the user to the home screen instead of
		// finishing, so the activity stays alive.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 点击后退键后回到主界面
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the controller edition and edition 2 add the order-100 item in onCreateOptionsMenu,
		// and only that item opens the dialog; every selection returns true.
		if (CompatUtils.isControllerEdition() || CompatUtils.edition == 2) {
			if (item.getOrder() == 100) {
				networkSetDialog = new AlertDialog.Builder(this).create();
				View v = LayoutInflater.from(this).inflate(
						R.layout.network_set_dialog_layout, null);
				EditText ip = (EditText) v.findViewById(R.id.ip);
				EditText post = (EditText) v.findViewById(R.id.port);
				Button okBtn = (Button) v.findViewById(R.id.btn_ok);
				Button cancelBtn = (Button) v.findViewById(R.id.btn_cancel);
				// The host and port fields are prefilled from the CTL_TOHOST and CTL_TOPORT
				// entries of the network config file.
				String ipStr = DeviceUtils.getConfigValue("===MobileAgentActivity===", 
						PrefKeys.PREFERENCE_NTC_CFG_FILE, "CTL_TOHOST");
				ip.setText(ipStr);
				String portStr = DeviceUtils.getConfigValue("===MobileAgentActivity===", 
						PrefKeys.PREFERENCE_NTC_CFG_FILE, "CTL_TOPORT");
				post.setText(portStr);

				cancelBtn.setOnClickListener(new DismissClickListener(this));

				okBtn.setOnClickListener(new SaveSettingsListener(this,
						ip, post, this));

				networkSetDialog.setView(v, 0, 0, 0, 0);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && AccessibilityUtils.canDrawOverlays(this)) {
					networkSetDialog.getWindow().setType(
							android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
				networkSetDialog.show();
			}
		}
		return true;
	}

	// 退出按钮处理方法
	public Handler exitHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				// This sleep runs on the main looper, adding two seconds to the delay posted by
				// onClick before the services stop.
				Thread.sleep(2000);
				// USBService is shut down only when the service state is above -1; both stop calls
				// run either way.
				if (ServiceHelper.getServiceState() > -1) {
					USBService.shutdown();
				}
				ServiceHelper.stopUsbService(getApplicationContext());
				ServiceHelper.stopServices(getApplicationContext());
			} catch (InterruptedException e) {
			}
			// The activity finishes and the process is killed even when the sleep is interrupted,
			// because the catch ignores the interruption.
			MobileAgentActivity.this.finish();
			Process.killProcess(Process.myPid());
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Each time the screen becomes visible, the USB service is started if it is not already
		// running.
		if (!ServiceHelper.isServiceRunning(this,"com.lornevan.totalcontrol.USBService")) {
			ServiceHelper.startUsbService(getApplicationContext()); // 开启USB服务
		}
		if (CompatUtils.isControllerEdition()) {
			// The null check sets up the coordinate entry once per instance.
			if (coordinateLayout == null) {
				coordinateLayout = (RelativeLayout) findViewById(R.id.coordinate);
				coordinateLayout.setVisibility(View.VISIBLE);
				coordinateLayout.setOnClickListener(this);
			}
			try {
				// 注册cs设备管理权限
				DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				if (adminComponent == null) {
					adminComponent = new ComponentName(this, LockScreen.class);
				}
				// While the LockScreen admin is not active, every onStart opens the system prompt
				// to grant it, with an explanation string.
				if ((!policyManager.isAdminActive(adminComponent))) {
					Intent intent = new Intent(
							DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
							adminComponent);
					intent.putExtra(
							DevicePolicyManager.EXTRA_ADD_EXPLANATION,
							getString(R.string.text_resgist_lockscreen));
					startActivity(intent);
				}
			} catch (Exception e) {
				Log.e("===MobileAgentActivity===", "",e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The network dialog is the item of order 100, in the editions that act on it.
		if (CompatUtils.isControllerEdition() || CompatUtils.edition == 2) {
			menu.add(Menu.NONE, Menu.NONE, 100, R.string.menu_network_set);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		Log.i("MobileAgent", "======== onDestroy()--[stopted application ]=========");
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(networkReceiver);
	}

	public static String getWifiTypeName() {
		return "WIFI";
	}

	@Override
	public void onPause() {
		Log.d("===MobileAgentActivity===", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~onPause()");
		// Because the login is cleared on every pause, each return to this screen, including from
		// the screens the login opens, needs a new login.
		loggedIn = false;
		super.onPause();
	}

	public class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager
						.getActiveNetworkInfo();

				StringBuffer buffer = new StringBuffer();
				// With no active network the text becomes the no-network message.
				if (networkInfo == null) {
					buffer.append(getString(R.string.text_no_network));
				} else {
					// Type names are compared ignoring case: "WIFI" adds the Wi-Fi line and
					// "mobile" the 3G line. Any other type leaves the text empty.
					if (networkInfo.getTypeName().equalsIgnoreCase(
							getWifiTypeName())) {
						buffer.append("Wifi:" + getWifiIpAddress() + "<br>");
					}

					if (networkInfo.getTypeName().equalsIgnoreCase("mobile")) {
						buffer.append("3G:"
								+ getLocalIp()+ "<br>");
					}
					Log.i("ma", "----------------" + networkInfo.getTypeName());
				}
				Spanned span = Html.fromHtml(buffer.toString());
				addressView.setText(span);
			} catch (Throwable t) {
				Log.e("===MobileAgentActivity===", "",t);
			}
		}
	}

	@Override
	public void onStop() {
		Log.d("===MobileAgentActivity===", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~onStop()");
		// Drops a pending goHome so it cannot fire after the screen is left.
		mainHandler.removeCallbacksAndMessages(null);
		stopped = true;
		super.onStop();
	}

	public String getLocalIp() {
		try {
			Enumeration<NetworkInterface> intfEnum = NetworkInterface.getNetworkInterfaces();
			while (intfEnum.hasMoreElements()) {
				Enumeration<InetAddress> intfAddress = intfEnum.nextElement()
						.getInetAddresses();
				while (intfAddress.hasMoreElements()) {
					InetAddress inetAddress = intfAddress.nextElement();
					// Returns the first non-loopback address of the first interface that has one,
					// which may be an IPv6 address or the Wi-Fi address. Returns null if there is
					// none or on SocketException.
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("Error:", ex.toString());
		}

		return null;
	}

	/**
	 * 获取wifi ip
	 */
	public final String getWifiIpAddress() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff)).toString();
		return ip;
	}

	/**
	 * 需要权限的登陆验证对话框
	 */
	public final void showAuthDialog(Context c,
			SharedPreferences authentication, final int loginFlag) {
		final AlertDialog dialog = new AlertDialog.Builder(c).create();
		LayoutInflater inflater = LayoutInflater.from(c);
		View view = inflater.inflate(R.layout.login_authentication_layout,
				null);
		// The stored values are read fresh on each call. The stored password is compared with the
		// hash of the typed one, so it has to be kept in hashed form.
		account = authentication.getString(
				"enter_account", "").trim();
		password = authentication.getString("enter_password",
				"").trim();
		final EditText accountText = (EditText) view.findViewById(R.id.accout);
		final EditText passwordText = (EditText) view
				.findViewById(R.id.password);
		final Button okButton = (Button) view.findViewById(R.id.btn_ok);
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Activity activity = MobileAgentActivity.this;
				String acc = accountText.getText().toString().trim();
				// The typed account is trimmed, but the password is hashed exactly as typed.
				String psw = passwordText.getText().toString();
				String md5Pwd = null;
				if (acc.equals("")) {
					Toast.makeText(getApplicationContext(),
							activity.getString(R.string.text_input_account),
							Toast.LENGTH_SHORT).show();
				} else if (psw.equals("")) {
					Toast.makeText(getApplicationContext(),
							activity.getString(R.string.text_input_password),
							Toast.LENGTH_SHORT).show();
				} else {
					md5Pwd = ServiceHelper.hashPassword(psw);
					// With no stored account or password, every attempt ends with the no-account
					// message.
					if (account.equals("") || password.equals("")) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.text_not_account),
								Toast.LENGTH_SHORT).show();
					} else if (account.equals(acc) && password.equals(md5Pwd)) {
						loggedIn = true;
						// loginFlag becomes msg.what: COORDINATE opens the coordinate screen, 1 the
						// config editor and 2 the framebuffer detection.
						coordinateHandler.sendEmptyMessage(loginFlag);
						dialog.dismiss();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.text_enter_account_or_password_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	public Handler coordinateHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Any flag other than COORDINATE, 1 and 2 is ignored.
			if (msg.what == COORDINATE) {
				Intent intent2 = new Intent(MobileAgentActivity.this,
						ViewCoordinateActivity.class);
				startActivity(intent2);
			} else if (msg.what == 1) {
				startActivity(new Intent(MobileAgentActivity.this, STConfCreatorActivity.class));
			} else if (msg.what == 2) {
				startActivity(new Intent(MobileAgentActivity.this, FbConfActivity.class));
			}
		};
	};

	@Override
	public void onRestart() {
		// Lets goHome act again once the screen returns from stop.
		stopped = false;
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
