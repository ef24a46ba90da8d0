package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import app.accessibility.AccessibilityUtils;
import app.connect.ConnectModelFragment;
import app.connect.RemoteFragment;
import app.connect.WifiConnectFragment;
import app.net.MessageTask;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.ConnectionWaitActivity;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;
import org.json.JSONObject;

import adapter.DeviceListAdapter;
import androidx.emoji2.text.ViewerSelection;
import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;
import com.lornevan.totalcontrol.viewer.activity.SelectedDeviceActivity;
import com.lornevan.totalcontrol.viewer.activity.SelectedGroupActivity;
import java.util.ArrayList;
import viewer.socket.ConnectionManager;
import viewer.socket.ControlSocketServer;
import viewer.socket.ScreenDataSocketServer;

/**
 * The app's merged handler: one class for many owners, told apart by the kind number given with
 * the owner. Each kind casts the owner (field b) to its own type and calls into it.
 */
public final class d_2 extends Handler {
    public final int a;
    public final Object b;

    public d_2(Object owner, Looper looper, int kind) {
        super(looper);
        this.a = kind;
        this.b = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (a) {
            // The JPEG projector (ScreenProjector): 1 rotation changed, 2 restart after new
            // attributes, 4 pause and 5 resume (option codes 2 and 1), 6 with arg1 1 tells the PC
            // the new attributes are in force.
            case 2: {
                projection.ScreenProjector sp = (projection.ScreenProjector) b;
                switch (msg.what) {
                    case 1:
                    case 2:
                        if (!sp.isReleased()) {
                            sp.restartProjection = true;
                            sp.startScreenCapture();
                        }
                        break;
                    case 4:
                        sp.released = true;
                        sp.sendResumeSuspendData(1, "pause");
                        break;
                    case 5:
                        sp.released = false;
                        sp.sendResumeSuspendData(0, "resume");
                        break;
                    case 6:
                        if (msg.arg1 == 1) {
                            com.lornevan.totalcontrol.root.MaApplication.sendMessage(1028, "{\"result\":true}");
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // The projection server: 1 the 11003 bind failed; 3 the 1 s handshake timeout closes
            // a client that has not finished the handshake.
            case 3: {
                projection.ProjectionServerConnection psc = (projection.ProjectionServerConnection) b;
                if (msg.what == 3 && !psc.handshakeDone) {
                    projection.ProjectionServerConnection.closeSocketClientTmp(psc);
                } else if (msg.what == 1) {
                    android.util.Log.e("ProjectionServerConnection", "projection port 11003 is not available.");
                }
                break;
            }
            // The audio server's 1 s request timeout closes a connection that sent no valid request.
            case 21:
                if (msg.what == 4 && !((app.audio.AudioRecorderThread2) b).requestValid) {
                    ((app.audio.AudioRecorderThread2) b).closePendingChannel();
                }
                break;
            // The viewer screen (RenderSurfaceActivity): 1 show the keyboard (arg1 0 textEdit, 1
            // hiddenEdit); 2 switch to landscape (arg1 1) or portrait; 3 a new picture size
            // (arg1 x arg2): rebuild the decoder and decode again; 5 show the input bar in the
            // saved mode (arg2 1 password); 6 hide the bar and keyboard; 7 the surface is ready;
            // 8 device name; 9 JS recording on/off.
            case 13:
                viewerScreen((RenderSurfaceActivity) b, msg);
                break;
            // The viewer's device (14) and group (15) lists: 1 the selection changed, list it again.
            case 14: {
                SelectedDeviceActivity activity = (SelectedDeviceActivity) b;
                ViewerSelection info = ConnectionManager.getInstance(activity.getApplicationContext()).selectionInfo;
                if (msg.what == 1 && info != null && activity.deviceListView != null) {
                    activity.deviceAdapter = new DeviceListAdapter(activity, (ArrayList) info.devices, (String) info.currentDevice, 0);
                    activity.deviceListView.setAdapter(activity.deviceAdapter);
                }
                break;
            }
            case 15: {
                SelectedGroupActivity activity = (SelectedGroupActivity) b;
                ViewerSelection info = ConnectionManager.getInstance(activity.getApplicationContext()).selectionInfo;
                if (msg.what == 1 && info != null && activity.groupListView != null) {
                    activity.groupAdapter = new DeviceListAdapter(activity, (ArrayList) info.groups, (String) info.currentGroup, 1);
                    activity.groupListView.setAdapter(activity.groupAdapter);
                }
                break;
            }
            // The viewer servers' 1 s handshake timeouts: control (23) and screen data (24).
            case 23:
                if (msg.what == 1 && !((ControlSocketServer) b).handshakeDone) {
                    ((ControlSocketServer) b).closeConnection();
                }
                break;
            case 24:
                if (msg.what == 1 && !((ScreenDataSocketServer) b).clientAccepted) {
                    ((ScreenDataSocketServer) b).closeClient();
                }
                break;
            case 5: {
                // TcpComServer: a client that has not identified itself as the AAI in time is dropped.
                app.comm.TcpComServer server = (app.comm.TcpComServer) b;
                if (msg.what == 1 && !server.connected) {
                    server.closePendingChannel();
                }
                break;
            }
            // The connection confirmations' countdowns (ConnectRequest 6, ConnectRequestDialog 7):
            // 1 with arg1 the seconds left relabels refuse.
            case 6:
                if (msg.what == 1) {
                    ((com.lornevan.totalcontrol.activity.dialog.ConnectRequest) b).refuseView.setText(
                            ((android.app.Activity) b).getString(R.string.request_refuse_countdown, msg.arg1));
                }
                break;
            case 7:
                if (msg.what == 1) {
                    ((com.lornevan.totalcontrol.activity.dialog.ConnectRequestDialog) b).refuseView.setText(
                            ((android.app.Activity) b).getString(R.string.request_refuse_countdown, msg.arg1));
                }
                break;
            // InputMethodDialog: 1 refresh the steps after the picker.
            case 8:
                if (msg.what == 1) {
                    ((com.lornevan.totalcontrol.activity.dialog.InputMethodDialog) b).refreshState();
                }
                break;
            // InputMethodActivity: 1 refresh the steps after the picker.
            case 12:
                if (msg.what == 1) {
                    ((com.lornevan.totalcontrol.ap.activity.InputMethodActivity) b).refreshState();
                }
                break;
            // InputMethodHasConfToastDialog: 1 closes it.
            case 9:
                if (msg.what == 1) {
                    ((android.app.Activity) b).finish();
                }
                break;
            case 25:
                // The purchase screen: 1 status, 2 error, 3 pay server check.
                ((com.lornevan.totalcontrol.googlebill.ui.ActivityBill) b).handleBillMessage(msg);
                break;
            case 10: {
                // The scanned JSON (ip, device_id, type) goes to the probe task off the main thread.
                ConnectionWaitActivity activity = (ConnectionWaitActivity) b;
                if (msg.what == 1) {
                    String scanResult = activity.getIntent().getStringExtra("SCAN_RESULT");
                    try {
                        MaApplication.runTask(new MessageTask(this, 23, new JSONObject(scanResult)));
                    } catch (Exception e) {
                        Log.e("ConnectionWaitActivity", "scan result " + scanResult, e);
                        activity.openMainActivity();
                        activity.finish();
                    }
                }
                break;
            }
            case 11: {
                ContainerActivityGroup activity = (ContainerActivityGroup) b;
                if (msg.what == 4) {
                    // The overlay permission page for this package; its result comes back as 101.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()));
                    try {
                        activity.startActivityForResult(intent, 101);
                    } catch (Exception e) {
                        Log.e("ContainerActivityGroup", "overlay permission settings:", e);
                    }
                } else if (msg.what == 5) {
                    Log.i("ContainerActivityGroup", "overlay permission granted: "
                            + AccessibilityUtils.canDrawOverlays(activity));
                } else if (msg.what == 6) {
                    // The mode button offers the switch only while the PC is connected.
                    activity.modeButton.setTag(ContainerActivityGroup.isServerConnected(activity.maApp)
                            ? (com.lornevan.uiautomator.bootstrap.SocketServer.isATS() ? 1 : 2) : 0);
                }
                break;
            }
            case 16: {
                ConnectModelFragment fragment = (ConnectModelFragment) b;
                if (msg.what == 2) {
                    // Back to the USB tab once the connection is gone.
                    if (!ContainerActivityGroup.isServerConnected(fragment.app)) {
                        ContainerActivityGroup.sendInterfaceChangeBroadcast(fragment.app, 1);
                    }
                } else if (msg.what == 3) {
                    if (fragment.dialog != null && !fragment.dialog.isShowing()) {
                        fragment.dialog.show();
                    }
                }
                break;
            }
            case 17: {
                RemoteFragment fragment = (RemoteFragment) b;
                Bundle data = msg.getData();
                switch (msg.what) {
                    case 1:
                        fragment.mobileCode.setText(data.getString("code"));
                        if (data.getBoolean("toast")) {
                            Toast.makeText(fragment.app, data.getString("code"), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        if (fragment.animation == null) {
                            fragment.animation = AnimationUtils.loadAnimation(fragment.app, R.anim.rotate);
                        }
                        fragment.btnRefresh.startAnimation(fragment.animation);
                        break;
                    case 3:
                        fragment.btnRefresh.clearAnimation();
                        break;
                    case 4:
                        fragment.mobileCodeInput.setText(data.getString("code"));
                        break;
                    default:
                        break;
                }
                break;
            }
            case 18: {
                WifiConnectFragment fragment = (WifiConnectFragment) b;
                if (msg.what == 1) {
                    fragment.refreshWifiState();
                    sendEmptyMessageDelayed(1, 3000L);
                } else if (msg.what == 3) {
                    // Rebuild the auto-connect panel after the restore request.
                    fragment.wifiAutoConnect.setTag(null);
                    fragment.refreshWifiState();
                } else if (msg.what == 4) {
                    fragment.connectNowButton.setClickable(true);
                    fragment.connectNowDesc.setText(fragment.app.prefs.getBoolean("wifi_autoconnect_flag", false)
                            ? R.string.wifi_connect_now_prompt_1 : R.string.wifi_connect_now_prompt_2);
                }
                break;
            }
            default:
                break;
        }
    }

    private static void viewerScreen(RenderSurfaceActivity rsa, Message msg) {
        switch (msg.what) {
            case 1: {
                EditText edit = msg.arg1 == 1 ? rsa.hiddenEdit : rsa.textEdit;
                edit.requestFocus();
                InputMethodManager imm = (InputMethodManager) rsa.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, 0);
                break;
            }
            case 2:
                rsa.setRequestedOrientation(msg.arg1 == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 3:
                rsa.picWidth = msg.arg1;
                rsa.picHeight = msg.arg2;
                // The decoder takes the picture size until a smaller bound is set.
                if (rsa.rateWidth == 0 || rsa.rateHeight == 0) {
                    rsa.rateWidth = msg.arg1;
                    rsa.rateHeight = msg.arg2;
                }
                rsa.createDecoder(msg.arg1, msg.arg2);
                rsa.decodeEnabled = true;
                break;
            case 5: {
                int model = rsa.app.prefs.getInt("EDIT_VIEW_INPUT_MODEL", 1);
                rsa.updateSwitchButton(model == 0 ? 1 : 0);
                rsa.setInputMode(model, msg.arg2 == 1);
                break;
            }
            case 6: {
                rsa.inputLayout.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) rsa.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rsa.inputLayout.getWindowToken(), 0);
                break;
            }
            case 7:
                rsa.decodeEnabled = true;
                break;
            case 8:
                rsa.pendingText = msg.getData().getString("name");
                break;
            case 9: {
                boolean on = msg.getData().getBoolean("recordJS");
                rsa.recordJsView.setVisibility(on ? View.VISIBLE : View.GONE);
                if (rsa.jsMenuItem != null && rsa.jsMenuItem.imageView != null) {
                    rsa.jsMenuItem.imageView.setBackground(on ? rsa.jsingIconDrawable : rsa.jsIconDrawable);
                }
                break;
            }
            default:
                break;
        }
    }
}
