package app.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;

import app.accessibility.AccessibilityUtils;
import app.device.DeviceUtil;
import app.model.Packet;
import app.net.MessageTask;
import app.util.ServiceHelper;
import projection.ProjectionServerConnection;

// 按 variant 处理应用安装、工具操作和屏幕亮灭广播的接收器
public final class ActionReceiver extends BroadcastReceiver {
    private static final String TAG = "USBService";

    public final int variant; // 0=应用安装, 1=Tool, 其他=屏幕亮灭

    public final USBService service; // 持有外部类实例

    public ActionReceiver(USBService service, int variant) {
        this.variant = variant;
        this.service = service; // 绑定外部类实例
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (variant) {
            case 0: {
                // Only packages already listed in pendingCommands are recorded as installed. The
                // scheme-specific part of a package: URI is the package name.
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if (service.pendingCommands.contains(packageName)) {
                        Log.d(TAG, " apk [" + packageName + "] installed success .");
                        service.pendingClients.add(packageName);
                    }
                }
                break;
            }
            case 1: {
                final String action = intent.getAction();
                Log.i(TAG, "ToolReceiver action: " + action);
                if (action.equals("broadcast.action.close_connect")) {
                    Log.w(TAG, "close connect.");
                    service.app.closeControlConnection();
                    // In modes one or five, what 3 on mainHandler is the variant-0 message that
                    // shows the connection-closed toast.
                    MaApplication.submitBytes(1, 129, 0, null);
                    if (DeviceUtil.isModeOne() || DeviceUtil.isModeFive())
                        service.mainHandler.sendEmptyMessage(3);
                } else if (action.equals("broadcast.action.modify.model"))
                    MaApplication.submitBytes(1, 242, intent.getIntExtra("model", 1), null);
                else if (action.equals("broadcast.action.listen.screen.wakelock")) {
                    service.registerWakeUpReceiver2();
                } else if (action.equals("broadcast.action.unlisten.screen.wakelock")) {
                    service.unregisterWakeUpReceiver2();
                } else if (action.equals("broadcast.action.switch.inputmethod"))
                        service.switchInputMethod(service.getApplicationContext(), intent.getBooleanExtra("sigma_inputmethod", false));
                else if (action.equals("BROADCAST_ACTION_HANDLE_CONNECT_STATUS")) {
                    USBService.setConnected(service, intent.getBooleanExtra("connect_status", false));
                }
                else if (action.equals("BROADCAST_ACTION_STOP_APP")) {
                    BaseActivity.finishAllActivities();
                } else {
                    // 没有可取消的任务, 这里总是抛出空指针异常并记录
                    try {
                        throw new NullPointerException();
                    } catch (Exception e) {
                        Log.e(TAG, "cacelTask:", e);
                    }
                }
                break;
            }
            default: {
                Log.i(TAG, "received action: " + intent.getAction());
                // Screen events are handled only while wakeUpReceiver is registered. Otherwise
                // they are just logged.
                if (service.wakeUpReceiver != null) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_SCREEN_ON)) { // 屏幕点亮
                        // Screen on sends 129 and 1058, the counterparts of the 127 and 1060 sent
                        // when the screen turns off.
                        service.nativeClient.postList(null, 129, 0);
                        MaApplication.sendSocketCommand(new Packet(null, 1058, 0));
                        service.app.serviceEnabled = false;
                        if (DeviceUtil.isModeOne() || DeviceUtil.isModeFive()) {
                            if (service.nativeClient.topViewEnabled) {
                                Log.i(TAG, "start background server.");
                                USBService.sendAppBroadcast(service.getApplicationContext(), "broadcast.start.tc.alarm");
                            }
                        }
                    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) { // 屏幕熄灭
                        if (DeviceUtil.isModeOne() || DeviceUtil.isModeFive()) {
                            service.nativeClient.postList(null, 127, 0);
                            MaApplication.sendSocketCommand(new Packet(null, 1060, 0));
                            if (!service.nativeClient.topViewEnabled) {
                                Log.i(TAG, "check MA is connected.");
                                MaApplication.submitBytes(1, 276, 1, null); // 判断MA是否连接中
                            } else {
                                Log.i(TAG, "stop background server.");
                                USBService.sendAppBroadcast(service.getApplicationContext(), "broadcast.stop.tc.alarm");
                            }
                            // The overlay permission screen is requested only while a link is in
                            // state 3 or a projection is connected, the top view is off, and
                            // overlays are not yet allowed.
                            if ((MaApplication.socketModeLock.state == 3
                    				|| MaApplication.listenerModeLock.state == 3
                    				|| ProjectionServerConnection.getInstance(service.app).isProjectionConnected2())
                                    && !service.nativeClient.topViewEnabled && !AccessibilityUtils.canDrawOverlays(service.getApplicationContext())) {
                                Intent intentSetting = new Intent(service.getApplicationContext(), ContainerActivityGroup.class);
                                intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intentSetting.putExtra("permission_float_request_object", 2);
                                intentSetting.putExtra("permission_request", 300);
                                // Posted to the main looper so the activity start runs on the UI
                                // thread.
                                new Handler(Looper.getMainLooper()).post(new MessageTask(this, 19, intentSetting));
                            }
                        } else {
                            if (!service.nativeClient.topViewEnabled) {
                                try {
                                    // Falls back to 1 when the setting cannot be read. Any
                                    // non-negative timeout is overwritten with -1. Writing system
                                    // settings needs WRITE_SETTINGS, and a refusal lands in the
                                    // catch below.
                                    int sleepTimeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1);
                                    if (sleepTimeout >= 0)
                                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
                                    USBService.acquireWakeLock(service.app);
                                    ServiceHelper.keepAwake(service);
                                } catch (Exception e) {
                                    // Exceptions without a message are logged without a stack
                                    // trace.
                                    if (e.getMessage() != null)
                                        Log.e(TAG, "", e);
                                    else
                                        Log.e(TAG, "WakeUpScreenReceiver, return null Exception.");
                                }
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "wakeUpScreenReceiver is null !");
                }
            }
        }
    }
}
