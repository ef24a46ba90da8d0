package app.callbacks;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.ap.activity.LocationActivity;
import com.lornevan.totalcontrol.ap.service.DaemonService;
import com.lornevan.totalcontrol.root.MaApplication;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.device.PhoneUtils;
import app.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler whose behaviour depends on variant. Variant 0 handles the connection and UI messages
 * below. Any other variant passes the message to super.handleMessage first, then handles only what
 * 2 and 3.
 */
public final class UsbServiceHandler extends Handler {
    private static final String TAG = "USBService";

    public final int variant; // 区分不同的消息处理方式

    public final USBService service; // 持有外部类引用

    public UsbServiceHandler(USBService service, Looper looper, int variant) {
        super(looper);
        this.variant = variant;
        this.service = service;
    }

    /**
     * Puts the value in single quotes and rewrites each embedded quote as '\'' so the shell sees
     * one word. For example, ab'c becomes 'ab'\''c'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (variant) {
            case 0: {
            Handler mainHandler = service.mainHandler;
            switch (msg.what) {
                case 1: {
                    int connectMode = service.app.getConnectedMode();
                    Intent notifyIntent = new Intent("broadcast.change.interface");
                    notifyIntent.setPackage(service.getPackageName());
                    // Connected modes 1 and 3 broadcast key 2, and every other mode broadcasts key
                    // 1.
                    if (connectMode != 1 && connectMode != 3)
                        notifyIntent.putExtra("key", 1);
                    else
                        notifyIntent.putExtra("key", 2);
                    service.sendBroadcast(notifyIntent);
                }
                break;
                case 12: {
                    // lastMessage holds the package name to launch. When it is null there is
                    // nothing to start and nothing to report.
                    if (service.app.lastMessage == null) {
                        Log.i(TAG, "run app error by command the package name is null!");
                        break;
                    }
                    PackageManager manager = service.getPackageManager();
                    Intent intent = manager.getLaunchIntentForPackage(service.app.lastMessage);
                    if (intent != null) {
                        ComponentName cn = intent.resolveActivity(manager);
                        if (cn != null) {
                            String activity = cn.getClassName();
                            // The package and activity are quoted together as a single
                            // "pkg/activity" argument to am start -n.
                            String cmd = "am start -n " + shellQuote(service.app.lastMessage+"/"+activity)+" --activity-single-top";
                            LogHelper.logValue("use shell-command to start app:", cmd, TAG);
                            MaApplication.postCommand(20, 5000L, cmd, false);
                            // The what 15 check with arg1 1 runs 500 ms after the shell start is
                            // posted, to see whether the process came up.
                            Message msgPackage = new Message();
                            msgPackage.what = 15;
                            msgPackage.arg1 = 1;
                            mainHandler.sendMessageDelayed(msgPackage, 500);
                        } else {
                    		Log.e(TAG, "failed to use shell-command to start app:"+service.app.lastMessage+", resolveActivity info null!");
                    		// When the component cannot be resolved, the native side gets a false
                    		// start result and no check is scheduled.
                    		service.nativeClient.sendStartApkResult(service.app.lastMessage, false);
                        }
                    } else {
                		Log.e(TAG, "failed to use shell-command to start app:"+service.app.lastMessage+", getLaunchIntentForPackage info null!");
                		service.nativeClient.sendStartApkResult(service.app.lastMessage, false);
                    }
                }
                break;
                case 13: {
                    // 两个连接都未处于状态2或3时，稍后重新检测
                    if (service.maxRetries > 1 && MaApplication.socketModeLock.state != 2 && MaApplication.socketModeLock.state != 3) {
            			if (MaApplication.listenerModeLock.state != 2 && MaApplication.listenerModeLock.state != 3) {
                            --service.maxRetries;
                            mainHandler.sendEmptyMessageDelayed(13, 3000);
                            if (RuntimeConfig.debugEnabled)
                        		LogHelper.logCount(new StringBuilder("check mobile agent checkConnectStatueTimes: "), service.maxRetries, TAG);
                            break;
            			}
                    }
                    int stateSocket = MaApplication.socketModeLock.state;
            		int stateListen = MaApplication.listenerModeLock.state;
                    Log.i(TAG, "check mobile agent state " + stateSocket + ", mobile server state " + stateListen + ".");
                    // Setup runs only in modes one or five, and only while either link is in state
                    // 2 or 3. The screen state is posted as 129 when on and 127 when off, the same
                    // codes the screen receiver sends.
                    if (DeviceUtil.isModeOne() || DeviceUtil.isModeFive()) {
                        if (stateSocket == 2
                                || stateSocket == 3
                                || stateListen == 2
                                || stateListen == 3) {
                    		Log.i(TAG, "initialization context.");
                            USBService.registerClipboardListener(service);
                            if (DeviceUtil.isScreenOn(service.app))
                                service.nativeClient.postList(null, 129, 0);
                            else
                                service.nativeClient.postList(null, 127, 0);
                            // The notification and the wake-up receiver apply only to state 3.
                            // Connected modes 1, 3, 5 and 6 use the Wi-Fi texts, and all others
                            // use the USB texts.
                            if (stateSocket == 3
                					|| stateListen == 3) {
                                Intent tmpIntent = new Intent(service.app, ContainerActivityGroup.class);
                                tmpIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                int connectedMode = service.app.getConnectedMode();
                                if (connectedMode != 3
                                		&& connectedMode != 1
                						&& connectedMode != 5
                						&& connectedMode != 6)
                                    DeviceUtil.showNotification(11, service.app, service.getString(R.string.text_notify_connect),
                            				service.getString(R.string.text_notify_connect_usb), service.getString(R.string.text_notify_connect_usb_close), tmpIntent);
                                else
                                    DeviceUtil.showNotification(11, service.app, service.getString(R.string.text_notify_connect),
                            				service.getString(R.string.text_notify_connect_wifi), service.getString(R.string.text_notify_connect_wifi_close), tmpIntent);
                            }
                            if (stateSocket == 3
                            		|| stateListen == 3)
                                service.registerWakeUpReceiver2();
                        }
                    }
                }
                break;
                case 14: { // 连接中时重新发送默认输入法
                    // The 2000 ms resend loop ends when imeSwitched is set, when neither link is
                    // in state 2 or 3, or when no input method id is saved.
                    if (USBService.imeSwitched)
                        break;
                    int stateSocket = MaApplication.socketModeLock.state;
            		int stateListen = MaApplication.listenerModeLock.state;
                    if (stateSocket == 2
                			|| stateSocket == 3
                			|| stateListen == 2
                			|| stateListen == 3) {
                        String defaultIME = service.app.prefs.getString("inputmethod_id", null);
                        if (defaultIME != null && mainHandler != null) {
                    		Log.w(TAG, "send default inputmethod '" + defaultIME + "' to native-process again!");
                            USBService.sendDefaultInputMethod(defaultIME);
                            mainHandler.sendEmptyMessageDelayed(14, 2000);
                        } else
                    		Log.e(TAG, "### send default inputmethod to native-process: inputmethod "+defaultIME+", handlerTemp "+mainHandler+".");
                    }
                }
                break;
                case 15: {// 检测APP是否在运行中
                    if (service.app.lastMessage == null) {
                        Log.i(TAG, "Check running app error the package name is null!");
                        break;
                    }
                    int cmdId = 0;
                    // arg1 1 comes from the shell launch and arg1 2 from the intent launch. Each
                    // gets its own command id, so the two check results can be told apart.
                    if (msg.arg1 == 1) {
                        cmdId = 25;
                    } else {
                        cmdId = 26;
                    }
                    String quotedPackage = shellQuote(service.app.lastMessage);
                    if (!service.app.running) {
                        // From SDK 26, ps lists only the caller's own processes unless -A is
                        // given.
                        if (Build.VERSION.SDK_INT >= 26) {
                            MaApplication.postCommand(cmdId, 3000L, "ps -A | grep " + quotedPackage, true);
                        } else {
                            MaApplication.postCommand(cmdId, 3000L, "ps | grep " + quotedPackage, true);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= 26) {
                            MaApplication.postCommand(cmdId, 3000L, "ps -A | toybox grep " + quotedPackage, true);
                        } else {
                            MaApplication.postCommand(cmdId, 3000L, "ps | toybox grep " + quotedPackage, true);
                        }
                    }
                }
                break;
                case 16:// start app by Intent.
                    if (service.app.lastMessage == null) {
                        Log.i(TAG, "run app error buy API the package name is null!");
                        break;
                    }
                    try {
                        PackageManager packageManager = service.getPackageManager();
                        Intent intent = packageManager.getLaunchIntentForPackage(service.app.lastMessage);
                        // getLaunchIntentForPackage returns null for a package with no launcher
                        // activity. The resulting exception is caught below and reported as a
                        // false start. NEW_TASK is needed to start an activity from a service
                        // context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.startActivity(intent);
                        Message msgPackage = new Message();
                        msgPackage.what = 15;
                        msgPackage.arg1 = 2;
                        mainHandler.sendMessageDelayed(msgPackage, 500);
                    } catch (Exception e) {
                		Log.e(TAG, "start package " + service.app.lastMessage + " by API:", e);
                		service.nativeClient.sendStartApkResult(service.app.lastMessage, false);
                    }
                    break;
                case 10:
                    Toast.makeText(service, service.getString(R.string.text_connect_error), Toast.LENGTH_SHORT).show();
                    break;
                case 11: {
                    if (DeviceUtil.isModeOne() || DeviceUtil.isModeFive())
                        USBService.registerClipboardListener(service);
                }
                break;
                case 3:
                    Toast.makeText(service, service.getString(R.string.text_notify_connect_close), Toast.LENGTH_SHORT).show();
                    break;
                case 4: {
                    Toast.makeText(service.getApplicationContext(),
                			service.getString(R.string.text_account_or_password_error), Toast.LENGTH_LONG).show();
                }
                break;
                case 5: // loop more than 3 times.
                    Toast.makeText(service, "loop connect greater than 3", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            break;
        }
            default:
                super.handleMessage(msg);
        switch (msg.what) {
            case 2:
                // The activity is started only when it is not already running, so repeated
                // messages do not stack instances.
                if (LocationActivity.isForeground == false) {
                    Intent locInte = new Intent(service.app, LocationActivity.class);
                    locInte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(locInte);
                }
                break;
            case 3: {
                int sdkInt = Build.VERSION.SDK_INT;
                // With usage-stats access, the permission is reported on 413 and the foreground
                // package is read directly, with getHigherPackageName as the fallback. Without
                // access, the query goes through DaemonService.
                boolean usageStatsPermission = PhoneUtils.checkUsageStatsPermission(service.app);
                Log.i(TAG, "check if has usageStatsPermission " + usageStatsPermission+", VERSION.SDK_INT "+sdkInt+".");
                if (usageStatsPermission) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("usage_state_permission", true);
                        ProtocolHandler tcpHandler = ProtocolHandler.getInstance(service.getApplicationContext(), service.app);
                        byte[] datas = json.toString().getBytes();
                        int length = datas.length;
                        tcpHandler.postBytes(datas, 413, length);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String packageName = PhoneUtils.getForegroundPackage(service.app);
                    if (packageName == null)
                        packageName = PhoneUtils.getHigherPackageName(service.app);
                    LogHelper.logValue("use API[getForegroundPackage] get package name:", packageName, TAG);
                    if (packageName != null) {
                        JSONObject json = service.nativeClient.buildAppInfo(packageName);
                        DaemonService.sendJsonMessage(service.nativeClient, json);
                    }
                } else {
                    DaemonService.queryForegroundApp(service.app);
                }
            }
            break;
            default:
                Log.e(TAG, "### unknown message " + msg.what);
            }
            break;
        }
    }
}
