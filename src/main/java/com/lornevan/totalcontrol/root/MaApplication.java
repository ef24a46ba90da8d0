package com.lornevan.totalcontrol.root;

import app.util.InputCommands;
import app.util.LogHelper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.WifiUtil;

import app.accessibility.AccessibilityUtils;
import app.audio.RecoveryWorkerThread;
import app.callbacks.ConnectState;
import app.comm.ControlSocket;
import app.comm.ControlSocketThread;
import app.comm.MessageTask;
import app.comm.MobileServerConnection;
import app.comm.PermissionNoticeTask;
import app.comm.TaskThread;
import app.comm.TcpComServer;
import app.config.ActivityLifecycleListener;
import app.config.NamedTaskRunnable;
import app.config.NativeMessageRunnable;
import app.config.RuntimeConfig;
import app.config.WorkerThread;
import app.device.DeviceUtil;
import app.device.PhoneUtils;
import app.locale.Strings;
import app.model.Packet;
import app.order.AbnormalOrder;
import c.i.a.g0.CompatUtils;
import config.StateLock;

import com.android.billingclient.api.c0_2;
import com.lornevan.uiautomator.bootstrap.ProxyHelper;

import junit.framework.e;

import viewer.socket.ConnectionManager;
import viewer.socket.ControlSocketServer;
import viewer.socket.ScreenDataSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MaApplication extends Application {
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	public String versionName = "1.0.0.0";
	public int versionCode;
	public boolean running = false;
	public boolean serviceEnabled = false;
	public static ControlSocket controlSocket = null;
	public int installType = 2; // 0-首次安装, 1-升级安装, 2-正常启动。
	public String ciphertext;
	public static ProxyHelper bootstrap;
	public static String imeComponent;
	public static boolean international = true;
	public static boolean limitPermission ;
	public static int activeCount;
	public boolean hasLoggedIn = false;
	public boolean permissionDenied;
	public boolean startRetried;
	public String tempPassword;
	public String cachedPassword;
	public String serverAddress;
	public String cachedName;
	public String lastMessage;
	public String accountName;
	public String sessionToken;
	public String currentAppName;
	public int lastMode = -1;
	public boolean serverStarted = false;
	public boolean updateChecked = false;
	public boolean firstLaunch = true;
	public boolean statusFlag = false;
	public boolean enabledFlag = true;
	public boolean initialized;
	public boolean exiting;
	public boolean readyFlag = false;
	public RecoveryWorkerThread keepAliveThread;
	public final byte[] clientOrderLock = {0}; // 客户端异常订单锁
	public final byte[] failureOrderLock = {0}; // 服务器异常订单锁
	public StateLock connectionState;
	public e listener;
	public int stateCode;
	public String clientVersion;
	public String apVersion;
	public long startTime;
	public long lastTime;
	public static ExecutorService executor;
	/**
	 * Payload is the URL-encoded UTF-8 text prefixed with its byte length from
	 * AccessibilityUtils.intToBytes. For example, "a b" encodes to "a+b", so the prefix carries 3.
	 * URLEncoder output is ASCII, so getBytes yields one byte per character. Returns true only
	 * when the packet was queued; a null socket, a null msg or any exception returns false.
	 */
	public static boolean sendMessage(int msgType, String msg) {
		if (controlSocket != null && msg != null) {
			try {
				byte[] data = URLEncoder.encode(msg, "UTF-8").getBytes();
				ByteArrayOutputStream encodeMsg = new ByteArrayOutputStream();
				encodeMsg.write(AccessibilityUtils.intToBytes(data.length));
				encodeMsg.write(data);
				Packet packet = new Packet(encodeMsg.toByteArray(), msgType, 0);
				controlSocket.queueMessage(packet);
				return true;
			} catch (Exception e) {
				Log.e("MaApplication", "send msg[" + msgType + "] " + msg, e);
			}
		} else {
			Log.e("MaApplication", "send msg[" + msgType + "] " + msg + ", socket channel error!");
		}
		return false;
	}

	/**
	 * Unlike sendMessage, this bypasses the queue and hands the command to controlThread directly.
	 * It throws NullPointerException when the socket, the command or the thread is null.
	 */
	public static void sendCommand(int cmdType, String jsonCmd) {
		if (controlSocket == null || jsonCmd == null)
			throw new NullPointerException("MaApplication.controlSocketOnJava is null");
		TcpComServer tcpThread = controlSocket.controlThread;
		if (tcpThread == null)
			throw new NullPointerException("mThreadTCPServerComWithAAI is null");
		tcpThread.sendEncodedString(cmdType, jsonCmd);
	}

	/**
	 * Both tasks go to a cached pool, so their execution order is not fixed. The 50 ms sleep only
	 * gives them a head start before the caller continues.
	 */
	public static void sendAndPause(String versionName) {
		runTask(new MessageTask(versionName, 0));
		runTask(new MessageTask(versionName, 1));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Log.e("MaApplication", "Thread.sleep:", e);
		}
	}

    /**
     * Type 1 always uses the native path. Type 2 requires the mobile server and throws when it is
     * not connected. Type 3 prefers the mobile server and falls back to native. Any other type is
     * ignored, and a null image is sent with length 0.
     */
    public static void sendBytes(int type, int threadIndex, int sequenceId, byte[] image) {
        switch (type) {
            case 1:
                InputCommands.sendData(threadIndex, sequenceId, image != null ? image.length : 0, new byte[][]{image});
                break;

            case 2: {
                MobileServerConnection thread = ControlSocket.getInstance(null, null).mobileServerThread;
                if (thread != null && thread.isSocketConnected()) {
                    thread.sendMessage(new Packet(image, threadIndex, sequenceId));
                } else {
                    throw new NullPointerException("mobile server is not connected!");
                }
                break;
            }
            case 3: {
                MobileServerConnection thread = ControlSocket.getInstance(null, null).mobileServerThread;
                if (thread != null && thread.isSocketConnected()) {
                    thread.sendMessage(new Packet(image, threadIndex, sequenceId));
                } else {
                    InputCommands.sendData(threadIndex, sequenceId, image != null ? image.length : 0, new byte[][]{image});
                }
                break;
            }
        }
    }

	public static void sendSocketCommand(Packet send) {
		if (controlSocket != null)
			controlSocket.queueMessage(send);
		else {
			Log.i("MaApplication", "'MaApplication.controlSocketOnJava':" + controlSocket + ", sendSocketCommand:" + send);
		}
	}

	/**
	 * With a connected mobile server, closing is handed to a PermissionNoticeTask on the executor.
	 * Otherwise the main socket is closed only if the server channel is bound. A null socket makes
	 * this a no-op.
	 */
	public static void closeControlConnection() {
		ControlSocket thread = controlSocket;
		if (thread != null) {
			Log.i("ControlSocketOnJava", "close control connection.");
			MobileServerConnection connection = thread.mobileServerThread;
			if (connection != null && connection.isSocketConnected() && thread.mobileServerThread.connected) {
				runTask(new PermissionNoticeTask(thread, 0));
			} else {
				ControlSocketThread serverThread = thread.serverThread;
				ServerSocketChannel serverChannel = serverThread == null ? null : (ServerSocketChannel) serverThread.serverChannel;
				if (serverChannel == null || !serverChannel.socket().isBound()) {
					Log.e("ControlSocketOnJava", "close control connection failed!");
				} else {
					thread.closeMainSocket();
				}
			}
		}
	}

	/**
	 * Both states start at 0, and writes go through the setters below while holding the lock
	 * object's monitor.
	 */
	public final static ConnectState socketModeLock = new ConnectState();
	public final static ConnectState listenerModeLock = new ConnectState();

	static {
		socketModeLock.state = 0;
		listenerModeLock.state = 0;
	}

	public static void setSocketMode(int state) {
		synchronized (socketModeLock) {
			socketModeLock.state = state;
		}
	}

	public static void setListenerMode(int state) {
		synchronized (listenerModeLock) {
			listenerModeLock.state = state;
		}
	}

	public static void setBootstrap(ProxyHelper helper) {
		bootstrap = helper;
	}

    public static void submitBytes(int type, int route, int payload, byte[] data) {
        runTask(new NativeMessageRunnable(type, route, payload, data));
    }

    public static void postCommand(int service, long reqId, String ts, boolean cc) {
        runTask(new NamedTaskRunnable(service, reqId, ts, cc));
    }

	/**
	 * Service 1 always uses the native path with code 133. Service 2 requires the mobile server
	 * and throws when it is not connected. Service 3 tries the mobile server first. The native
	 * path keeps only the low 32 bits of serialNumber, e.g. 4294967297L is sent as 1.
	 */
	public static void executeCommand(
			int service, int command, boolean clienSecurity, long serialNumber, String request) throws IOException, JSONException {
		switch (service) {
			case 3: {
				MobileServerConnection thread = ControlSocket.getInstance(null, null).mobileServerThread;
				if (thread != null && thread.isSocketConnected()) {
					thread.sendRequest(command, serialNumber, request, clienSecurity);
				} else {
					InputCommands.sendCommand(133, command, (int) serialNumber, request);
				}
				break;
			}
			case 2: {
				MobileServerConnection thread = ControlSocket.getInstance(null, null).mobileServerThread;
				if (thread != null && thread.isSocketConnected()) {
					thread.sendRequest(command, serialNumber, request, clienSecurity);
				} else {
					Log.e("MaApplication", "mobile server can't exe cmd[" + request + "], mThreadCommunicationWithMobileServer " + thread);
					throw new NullPointerException("mobile server is not connected!");
				}
				break;
			}
			case 1: {
				InputCommands.sendCommand(133, command, (int) serialNumber, request);
				break;
			}
		}
	}

	public static int getListenerMode() {
		return listenerModeLock.state;
	}

	public static boolean isLimitPermission() {
		return limitPermission;
	}

	/**
	 * When the system returns no process list, the result falls back to activeCount. Only a
	 * foreground process named exactly like the package counts.
	 */
	public static boolean isAppForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcess = activityManager.getRunningAppProcesses();
		if (runningProcess == null || runningProcess.isEmpty()) {
			return activeCount > 0;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws NullPointerException if called before onCreate creates the executor.
	 */
	public static void runTask(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Branches at API 33 and API 26; older releases use the plain registerReceiver call.
	 */
	public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return c0_2.e(context, receiver,filter);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return c0_2.B(context, receiver, filter);
		} else {
			return context.registerReceiver(receiver, filter);
		}
	}

	public JSONObject wifiAutoConnectInfo;

	/**
	 * Stores one record per client in "client_info": records are joined by "=" and fields by "&",
	 * as clientMac&apMac&state&password. A record whose first two fields match is replaced in
	 * place; otherwise a new record is appended. If any JSON key is missing, the pending info is
	 * dropped and nothing is written.
	 */
	public final void saveWifiAutoConnect() {
		if (wifiAutoConnectInfo == null) {
			Log.i("MaApplication", "jsonWifiAutoConnectInfo is null !");
			return;
		}
		String destMacAddress, apMacAddress, autoConnectState, password, preferenceInfo;
		WifiUtil wifiUtilities;
		try {
			destMacAddress = wifiAutoConnectInfo.getString("client_mac").trim();
			autoConnectState = wifiAutoConnectInfo.getString("auto_connect_status");
			password = wifiAutoConnectInfo.getString("key2_password");
			wifiUtilities = WifiUtil.getInstance(this.getApplicationContext());
		} catch (JSONException e) {
			wifiAutoConnectInfo = null;
			Log.e("MaApplication", "saveWifiAutoConnectInfo()", e);
			return;
		}
		wifiUtilities.refreshConnectionInfo();
		// The AP MAC field is always the literal "NULL", so records effectively match on the
		// client MAC alone.
		apMacAddress = "NULL".trim();
		preferenceInfo = prefs.getString("client_info", null);
		// 保存的信息含有密码，不写入日志
		Log.i("MaApplication", "original:" + (preferenceInfo == null ? "null" : "[hidden]"));
		Log.i("MaApplication", "auto connect save client MAC address:" + destMacAddress + " | AP MAC:" + apMacAddress + " | autoConnectState:" + autoConnectState);
		SharedPreferences.Editor editor = prefs.edit();
		String updataInfo = "";
		if (preferenceInfo == null) {
			preferenceInfo = Strings.appendPair(new StringBuilder().append(destMacAddress).append("&").append(apMacAddress).append("&").append(autoConnectState), "&", password);
		} else {
			String[] wifiInfos = preferenceInfo.split("=");
			boolean flag = false;
			for (String info : wifiInfos) {
				String[] eachInfo = info.split("&");
				if (eachInfo[0].equals(destMacAddress) && eachInfo[1].equals(apMacAddress)) {
					flag = true;
					info = Strings.appendPair(new StringBuilder().append(destMacAddress).append("&").append(apMacAddress).append("&").append(autoConnectState), "&", password);
				}
				updataInfo = updataInfo.isEmpty() ? info : Strings.joinWith(updataInfo, "=", info);
			}
			if (!flag) {
				// Appending example: stored "m1&NULL&1&p" plus client m2 with state 0 and password
				// q gives "m1&NULL&1&p=m2&NULL&0&q".
				preferenceInfo = updataInfo + "=" + destMacAddress + "&" + apMacAddress + "&" + autoConnectState + "&" + password;
			} else {
				preferenceInfo = updataInfo;
			}
		}
		Log.i("MaApplication", "save client wifi auto connect information into shared preference.");
		editor.putString("client_info", preferenceInfo);
		editor.putBoolean("wifi_autoconnect_flag", false);
		editor.apply();
		// Clearing the info makes a repeat call log and return without writing again.
		wifiAutoConnectInfo = null;
	}

	public final void clearSessionToken() {
		sessionToken = null;
	}

	/**
	 * prefsEditor is one shared editor, so apply or commit here also writes any pending puts from
	 * other callers. commit blocks until written; apply does not.
	 */
	public final void saveClientVersion(String versionName) {
		prefsEditor.putString("CLIENT_VERSION", versionName);
		prefsEditor.apply();
	}

	public final void clearTempPassword() {
		tempPassword = null;
	}

	public final void saveConnectedMode(int mode) {
		Log.i("MaApplication", "change connect model [" + mode + "]");
		prefsEditor.putInt("connected_mode", mode);
		prefsEditor.commit();
	}

	public final void clearCurrentAppName() {
		currentAppName = null;
	}

	public final void setCachedName(String name) {
		cachedName = name;
	}

	public final void setServiceEnabled(boolean enabled) {
		serviceEnabled = enabled;
	}

	public final void saveSocketConnectModel(int model) {
		prefsEditor.putInt("SOCKET_CONNECT_MODEL", model);
		prefsEditor.apply();
	}

	/**
	 * A new thread is started only when the old one is missing, dead or flagged interrupted. As a
	 * daemon thread it does not keep the process alive.
	 */
	public final void startKeepAlive() {
		if (keepAliveThread == null || !keepAliveThread.isAlive() || keepAliveThread.isInterrupted()) {
			RecoveryWorkerThread thread = new RecoveryWorkerThread();
			thread.stopped = false;
			thread.sharedState = new byte[]{0};
			thread.payload = this;
			keepAliveThread = thread;
			thread.setDaemon(true);
			keepAliveThread.start();
		}
	}

	public final void saveListenerAppName(int activityHashCode) {
		prefsEditor.putInt("listener_current_app_name", activityHashCode);
		prefsEditor.commit();
	}

	/**
	 * The stored value is "<version> 1 <flag>", e.g. "3.2.1 1 1" when international is true.
	 */
	public final boolean writeApkVersion() {
		String appVersion = getTcVersion();
		String filePath = "/data/local/tmp/tc/apk_version.txt";
		String tag = "MaApplication";
		return PhoneUtils.saveProperty(tag, filePath, "VERSION", appVersion + " 1 " + (international ? 1 : 0));
	}

	// 修改账号密码文件
	public final void loadChangedPassword() {
		File confFile = new File(RuntimeConfig.path(RuntimeConfig.confPath));
		if (confFile.exists()) {
			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;
			try {
				Properties properties = new Properties();
				inputStream = new FileInputStream(confFile);
				properties.load(inputStream);
				String changedFlag = properties.getProperty("CHANGE_TEXT");
				if (changedFlag != null && !changedFlag.isEmpty()) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("original_password", changedFlag);
					editor.apply();
					outputStream = new FileOutputStream(confFile);
					properties.remove("CHANGE_TEXT");
					properties.store(outputStream, null);
					PhoneUtils.saveProperty("MaApplication", "/data/local/tmp/tc/ma.conf", "CIPHERTEXT", properties.getProperty("CIPHERTEXT"));
				}
			} catch (Exception e) {
				Log.e("MaApplication", "load " + RuntimeConfig.confPath, e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

    /**
     * Real metrics include the system bars. Values are saved only when width is positive and the
     * stored size is "0:0" or differs from "w:h". For example, 1080x2400 against stored
     * "1080:2400" only logs.
     */
    public final void saveDisplayMetrics(Activity activity) {
        int widthPixels;
        int heightPixels;
        String screenResolution;
        DisplayMetrics metrics = new DisplayMetrics();
        Object winManager;
        if (activity != null) {
            winManager = activity.getWindowManager();
        } else {
            winManager = getSystemService(Context.WINDOW_SERVICE);
        }
        ((WindowManager)winManager).getDefaultDisplay().getRealMetrics(metrics);
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;
        screenResolution = DeviceUtil.getScreenSizeText(this);
        if (widthPixels > 0 && (screenResolution.equals("0:0") || !(widthPixels + ":" + heightPixels).equals(screenResolution))) {
            LogHelper.logNumber(LogHelper.buildMessage("save display metrics: width ", widthPixels, ", height ", heightPixels, ", densityDpi "), metrics.densityDpi, "MaApplication");
            SharedPreferences.Editor editor = this.getSharedPreferences("ap_preferences", 0).edit();
            editor.putInt("widthPixels", widthPixels);
            editor.putInt("heightPixels", heightPixels);
            editor.apply();
            int densityDpi = metrics.densityDpi;
            SharedPreferences.Editor edittr = this.getSharedPreferences("ap_preferences", 0).edit();
            edittr.putInt("density_dpi", densityDpi);
            edittr.apply();
        } else {
            LogHelper.logNumber(LogHelper.buildMessage("currently display metrics: width ", widthPixels, ", height ", heightPixels, ", densityDpi "), metrics.densityDpi, "MaApplication");
        }
    }

	/**
	 * Client orders are stored as top-level preferences keyed by their type, in the same file as
	 * the failure map.
	 */
	public final void saveOrder(AbnormalOrder abnormalOrder) {
		synchronized (clientOrderLock) {
			prefsEditor.putString(abnormalOrder.type, abnormalOrder.toString());
			prefsEditor.commit();
		}
	}

	public final void recordFailureOrder(String type, AbnormalOrder abnormalOrder) {
		synchronized (failureOrderLock) {
			try {
				String failureOrders = prefs.getString("KEY_FAILURE_ORDERS", "");
				JSONObject jsonFailureOrders = failureOrders.equals("") ? new JSONObject() : new JSONObject(failureOrders);
				jsonFailureOrders.put(type, abnormalOrder.toString());
				prefsEditor.putString("KEY_FAILURE_ORDERS", jsonFailureOrders.toString());
				prefsEditor.commit();
			} catch (Exception e) {
				Log.e("MaApplication", "recodeAbnormalOrder", e);
			}
		}
	}

	/**
	 * A value of two characters or fewer, such as "{}", holds no entries. Every top-level
	 * preference whose name matches a key in the map is removed too, including a client order
	 * saved under the same type.
	 */
	public final void clearFailureOrders() {
		synchronized (failureOrderLock) {
			try {
				String failureOrders = prefs.getString("KEY_FAILURE_ORDERS", "");
				if (failureOrders.equals("") || failureOrders.length() <= 2)
					return;
				JSONObject jsonFailureOrders = new JSONObject(failureOrders);
				Iterator keys = jsonFailureOrders.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					prefsEditor.remove(key);
				}
				prefsEditor.remove("KEY_FAILURE_ORDERS");
				prefsEditor.commit();
			} catch (Exception e) {
				Log.e("MaApplication", "clearOrders:", e);
			}
		}
	}

	public final String getCachedPassword() {
		return cachedPassword;
	}

	public final String getSessionToken() {
		return sessionToken;
	}

	/**
	 * A missing or empty entry returns null, and so does one that fails to parse.
	 */
	public final AbnormalOrder getClientOrder(String type) {
        AbnormalOrder abnormalOrder = null;
		synchronized (clientOrderLock) {
			String strOrder = prefs.getString(type, "");
			if (!strOrder.equals("")) {
				try {
					abnormalOrder = new AbnormalOrder(strOrder);
				} catch (JSONException e) {
					Log.e("MaApplication", "getClientOrder:", e);
				}
			}
			return abnormalOrder;
		}
	}

	public final int getConnectedMode() {
		return prefs.getInt("connected_mode", 0);
	}

	public final int getStateCode() {
		return stateCode;
	}

	public final SharedPreferences.Editor getPrefsEditor() {
		return prefsEditor;
	}

	/**
	 * Only the "KEY_SERVER_FAILURE_ORDER" entry is read. A missing map, a missing entry or an
	 * unparsable value all return null.
	 */
	public final AbnormalOrder getFailureOrder() {
		synchronized (failureOrderLock) {
			AbnormalOrder abnormalOrder;
			try {
				String failureOrders = prefs.getString("KEY_FAILURE_ORDERS", "");
				JSONObject jsonFailureOrders = failureOrders.equals("") ? null : new JSONObject(failureOrders);
				if (jsonFailureOrders == null || !jsonFailureOrders.has("KEY_SERVER_FAILURE_ORDER")) {
					return null;
				}
				String strOrder = jsonFailureOrders.getString("KEY_SERVER_FAILURE_ORDER");
				abnormalOrder = new AbnormalOrder(strOrder);
			} catch (Exception e) {
				Log.e("MaApplication", "getFailureOrder:", e);
				abnormalOrder = null;
			}
			return abnormalOrder;
		}
	}

	public final StateLock getConnectionState() {
		return connectionState;
	}

	/** A new PC control connection drops the state record of the previous one (null). */
	public final void setActiveConnection(StateLock state) {
		connectionState = state;
	}

	/**
	 * Starts the viewer's control and screen-data socket servers, each with its consumer thread.
	 */
	public static void startViewerServers(ConnectionManager connectionManager) {
		// Under LOCK, each server is created only when it is missing or dead, so a second onCreate
		// does not start duplicates.
		synchronized (ConnectionManager.instanceLock) {
			Thread controlThread = connectionManager.controlServer;
			if (controlThread == null || !controlThread.isAlive()) {
				ControlSocketServer controlServer = new ControlSocketServer(connectionManager.context);
				connectionManager.controlServer = controlServer;
				controlServer.start();
				new TaskThread(controlServer).start();
			}
			Thread screenThread = connectionManager.screenServer;
			if (screenThread == null || !screenThread.isAlive()) {
				ScreenDataSocketServer screenDataServer = new ScreenDataSocketServer(connectionManager.context);
				connectionManager.screenServer = screenDataServer;
				screenDataServer.start();
				new WorkerThread(screenDataServer).start();
			}
		}
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		// The executor must exist before anything calls runTask; sendAndPause below depends on it.
		executor = Executors.newCachedThreadPool();

		DeviceUtil.mode = 1;

		String packageName = getPackageName();
		// "/.Name" is Android's short component form relative to the package. It only resolves
		// when the package matches the class's own package, so other package names need the full
		// class name.
		if (packageName.equals("com.lornevan.totalcontrol")) {
			imeComponent = packageName + "/.ap.service.SigmaIME";
		} else {
			imeComponent = packageName + "/com.lornevan.totalcontrol.ap.service.SigmaIME";
		}

		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MaApplication", "getPackageInfo:", e);
		}

		// The four reads share one try. If an earlier read throws, the later flags keep their
		// defaults: international stays true, limitPermission false and the edition 0. The
		// setting tc.edition (a system property) stands for another build's EDITION.
		try {
			international = PhoneUtils.loadPropertyFromStream(this.getAssets().open("settings.properties"), "INTERNATIONAL").equals("true");
			PhoneUtils.loadPropertyFromStream(this.getAssets().open("settings.properties"), "INTERNATIONAL_TEST_VERSION").equals("true");
			limitPermission = PhoneUtils.loadPropertyFromStream(this.getAssets().open("settings.properties"), "LIMIT_PERMISSION").equals("true");
			CompatUtils.edition = Integer.parseInt(System.getProperty("tc.edition", PhoneUtils.loadPropertyFromStream(this.getAssets().open("settings.properties"), "EDITION")));
		} catch (Exception e) {
			Log.e("MaApplication", "get international value:", e);
		}

		Log.i("MaApplication", "=============================================================================================");
		Log.i("MaApplication", DeviceUtil.getBrandModel() + ", RELEASE: " + Build.VERSION.RELEASE
				+ ", SDK_INT: " + Build.VERSION.SDK_INT + ", CODENAME: " + Build.VERSION.CODENAME);
		Log.i("MaApplication", "package name: " + packageName + ", version name: " + versionName
				+ ", version code: " + versionCode + ", international " + international
				+ ", limit permission " + limitPermission + ".");
		Log.i("MaApplication", "=============================================================================================");

		if (DeviceUtil.isModeOne() || DeviceUtil.isModeFive()) {
			RuntimeConfig.baseDir = "/data/data/" + packageName;
			RuntimeConfig.confPath = RuntimeConfig.baseDir + "/ma.conf";

			RuntimeConfig.controlPort = 11010;
			RuntimeConfig.dataPort = 11011;
			RuntimeConfig.videoPort = 11004;
			RuntimeConfig.inputPort = 11009;
			RuntimeConfig.eventPort = 11012;

			// The socket is always closed and both fields are reset in finally. This block
			// therefore only tries to bind the video port once and logs if the bind fails.
			try {
				RuntimeConfig.socket = new DatagramSocket(RuntimeConfig.videoPort);
				RuntimeConfig.address = InetAddress.getByName("127.0.0.1");
			} catch (Exception e) {
				Log.e("MaApplication", "init UDP socket:", e);
			} finally {
				try {
					if (RuntimeConfig.socket != null) {
						RuntimeConfig.socket.close();
					}
				} catch (Exception e) {
				}

				RuntimeConfig.socket = null;
				RuntimeConfig.address = null;
			}
		}
		System.getProperty("file.encoding");

		// prefs and prefsEditor are null until here, so the version checks, loadChangedPassword
		// and saveDisplayMetrics must run after this line.
		prefs = getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		if (DeviceUtil.isModeOne() || DeviceUtil.isModeFive()) {
			Log.i("MaApplication", "version(XML): " + prefs.getString("tc_version", "0") + ", version(ma.conf): " + PhoneUtils.loadPropertyFromFile("MaApplication", RuntimeConfig.confPath, "TC_APK_VERSION"));

			// Versions are compared as integers after removing the dots, e.g. "2.1.0" becomes 210.
			// A missing "tc_version" reads as "0", which marks a first install.
			Integer apkVersion = Integer.valueOf(prefs.getString("tc_version", "0").replace(".", ""));
			Integer installVersion = Integer.valueOf(versionName.replace(".", ""));
			if (apkVersion == 0) {
				Log.i("MaApplication", "first install apk.");
				sendAndPause(versionName);
				PhoneUtils.saveProperty("MaApplication", "/data/local/tmp/tc/ma.conf", "APK_VERSION_LAST", versionName);
				installType = 0;

				prefsEditor.putString("tc_version", versionName);
				prefsEditor.putBoolean("first_login", true);
				prefsEditor.putBoolean("request_usage_stats_permission", true);
				prefsEditor.commit();
				new WorkerThread(this, 0).start();
			} else if (apkVersion.compareTo(installVersion) < 0) {
				Log.i("MaApplication", "upgrade apk install.");
				sendAndPause(versionName);
				PhoneUtils.saveProperty("MaApplication", "/data/local/tmp/tc/ma.conf", "APK_VERSION_LAST", versionName);
				installType = 1;

				// On upgrade, every regular file in baseDir is deleted except names containing
				// screenlock, log.txt, key.conf or apkLog.txt. CIPHERTEXT is read from ma.conf
				// before that file is removed. The loop stops at the first file that cannot be
				// deleted.
				String path = RuntimeConfig.baseDir;
				File path_f = new File(RuntimeConfig.path(path));
				if (!path_f.exists()) {
					LogHelper.logValue("path not exist:", path, "MaApplication");
				} else if (!path_f.isFile() && path.equals(RuntimeConfig.baseDir)) {
					if (!path.endsWith(File.separator)) {
						path += File.separator;
					}
					path_f = new File(RuntimeConfig.path(path));
					if (path_f.exists() && path_f.isDirectory()) {
						File files[] = path_f.listFiles();
						if (files != null) {
							for (int i = 0; i < files.length; i++) {
								if (files[i].isFile()) {
									String name = files[i].getName();
									if (name.indexOf("screenlock") == -1 && name.indexOf("log.txt") == -1 && name.indexOf("key.conf") == -1
											&& name.indexOf("apkLog.txt") == -1) {
										if (name.indexOf("ma.conf") > -1) {
											ciphertext = PhoneUtils.loadPropertyFromFile("MaApplication", RuntimeConfig.confPath, "CIPHERTEXT");
											PhoneUtils.loadPropertyFromFile("MaApplication", RuntimeConfig.confPath, "CTL_TOHOST");
											PhoneUtils.loadPropertyFromFile("MaApplication", RuntimeConfig.confPath, "CTL_TOPORT");
										}
										if (!files[i].delete()) {
											break;
										}
									}
								}
							}
						}
					}
				}

				prefsEditor.putString("tc_version", versionName);
				prefsEditor.putBoolean("update_login", true);
				prefsEditor.putBoolean("request_usage_stats_permission", true);
				prefsEditor.commit();
				new WorkerThread(this, 0).start();
			} else {
				// Normal start writes INIT_OVER=0 only when the key is absent or empty, so an
				// existing value is kept.
				installType = 2;
				if (PhoneUtils.loadPropertyFromFile("MaApplication", RuntimeConfig.confPath, "INIT_OVER").isEmpty()) {
					PhoneUtils.saveProperty("MaApplication", RuntimeConfig.confPath, "INIT_OVER", "0");
				}
			}
		}

		try {
			DeviceUtil.startUsbService(getApplicationContext());
			DeviceUtil.startDaemonService(getApplicationContext());
		} catch (Exception e) {
			Log.i("MaApplication", "start server:", e);
		}

		loadChangedPassword();

		if (prefs.getString("device_alias", "").isEmpty()) {
			String alias = PhoneUtils.loadPropertyFromFile("MaApplication", "/data/local/tmp/mobile_info.properties", "device_alias");
			if (!alias.isEmpty()) {
				prefsEditor.putString("device_alias", alias);
				prefsEditor.apply();
			}
		}

		saveDisplayMetrics(null);

		if (international) {
			startKeepAlive();
		}

		registerActivityLifecycleCallbacks(new ActivityLifecycleListener());

		// 启动控制与屏幕数据 socket 服务
		ConnectionManager connectionManager = ConnectionManager.getInstance(getApplicationContext());
		Log.i("SocketServerManager", "start Socket Server.");
		startViewerServers(connectionManager);

		// 判断是否写入版本信息
		File file = new File(RuntimeConfig.path("/data/local/tmp/tc/apk_version.txt"));
		if (file.exists()) {
			writeApkVersion();
		}
	}

	public final String getClientVersion() {
		return clientVersion;
	}

	public final SharedPreferences getPrefs() {
		return prefs;
	}

	public final String getServerAddress() {
		return serverAddress;
	}

	/**
	 * If package info lookup failed, versionName keeps its default, so the stored "tc_version" is
	 * used instead.
	 */
	public final String getTcVersion() {
		String version = versionName;
		if (versionName.equals("1.0.0.0")) {
			version = prefs.getString("tc_version", versionName);
		}
		return version;
	}

	public final boolean isServiceEnabled() {
		return serviceEnabled;
	}

	public final void removeClientOrder(String order) {
		synchronized (clientOrderLock) {
			prefsEditor.remove(order);
			prefsEditor.commit();
		}
	}

	/**
	 * Returns the removed order string, or null. The map is written back only when an entry was
	 * actually removed.
	 */
	public final String removeFailureOrder(String orderKey) {
		synchronized (failureOrderLock) {
			String order = null;
			try {
				String failureOrders = prefs.getString("KEY_FAILURE_ORDERS", "");
				JSONObject jsonFailureOrders = failureOrders.equals("") ? null : new JSONObject(failureOrders);

				if (jsonFailureOrders != null) {
					Object removedOrder = jsonFailureOrders.remove(orderKey);
					if (removedOrder != null) {
						order = removedOrder.toString();
						prefsEditor.putString("KEY_FAILURE_ORDERS", jsonFailureOrders.toString());
						prefsEditor.commit();
					}
				}
			} catch (Exception e) {
				Log.e("MaApplication", "removeFailureOrder:", e);
				return null;
			}
			return order;
		}
	}

	/** Tells the app's own receivers of an event, as a broadcast with the event as its action. */
	public final void notifyEvent(String event) {
		sendBroadcast(new Intent(event).setPackage(getPackageName()));
	}

}
