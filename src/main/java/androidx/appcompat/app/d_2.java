package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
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

/**
 * The app's merged handler: one class for many owners, told apart by the kind number given with
 * the owner. Each kind casts the owner (field b) to its own type and calls into it.
 * Add a kind here only once its owner's class compiles.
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
}
