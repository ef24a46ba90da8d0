package androidx.appcompat.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import android.view.View;
import app.connect.ViewerConnectFragment;
import app.connect.WifiConnectFragment;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.ConnectionWaitActivity;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.ap.activity.SettingActivity;
import com.lornevan.totalcontrol.ap.activity.TCPConnectionErrorActivity;

/**
 * The app's merged broadcast receiver: one class for many owners, told apart by the kind number
 * given with the owner. Each kind casts the owner to its own type and calls into it.
 */
public final class AppReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public AppReceiver(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("AppReceiver", "kind " + kind + " receives " + action);
        switch (kind) {
            // The projection server: a configuration change may be a rotation.
            case 1:
                projection.ProjectionServerConnection.onRotationChanged((projection.ProjectionServerConnection) owner);
                break;
            // Screens that only close themselves on their actions: ConnectRequestDialog (4),
            // ActivityEmptyForSkip (5), BaseActivity (6), FunctionIntroduceActivity (9),
            // LocationActivity (10), RespondFinishActivity (12).
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 12:
                ((Activity) owner).finish();
                break;
            case 7: {
                ConnectionWaitActivity activity = (ConnectionWaitActivity) owner;
                if ("BROADCAST_WAIT_SKIP_TO_MAIN_ACTIVITY".equals(action)) {
                    activity.openMainActivity();
                    activity.finish();
                } else if ("BROADCAST_FINISH_ACTIVITY".equals(action)) {
                    activity.finish();
                } else if ("BROADCAST_UPDATE_STATUS".equals(action)) {
                    activity.handleWaitCode(intent.getIntExtra("wait_code", 0));
                }
                break;
            }
            case 8: {
                ContainerActivityGroup activity = (ContainerActivityGroup) owner;
                if ("broadcast.change.interface".equals(action)) {
                    activity.switchContent(intent.getIntExtra("key", -1));
                } else if ("broadcast.finish".equals(action) || "broadcast.action.backpress".equals(action)) {
                    activity.finish();
                } else if ("broadcast.action.float.permission".equals(action)) {
                    activity.requestFloatingPermission();
                }
                break;
            }
            case 13: {
                // Shows what the preferences hold now; the same text is not set again, so the
                // password watcher does not save it once more.
                SettingActivity activity = (SettingActivity) owner;
                boolean password = activity.preferences.getInt("check_password", 0) == 1;
                activity.notifySwitch.setImageResource(activity.preferences.getInt("notify_confirm", 1) == 1 ? R.drawable.turn_on : R.drawable.turn_off);
                activity.passwordSwitch.setImageResource(password ? R.drawable.turn_on : R.drawable.turn_off);
                activity.passwordInputPart.setVisibility(password ? View.VISIBLE : View.GONE);
                String pwd = activity.preferences.getString("original_password", "").trim();
                if (!pwd.equals(activity.passwordInput.getText().toString())) {
                    activity.passwordInput.setText(pwd);
                    activity.passwordInput.setSelection(pwd.length());
                }
                break;
            }
            case 14: {
                TCPConnectionErrorActivity activity = (TCPConnectionErrorActivity) owner;
                if ("BROADCAST_TCP_SKIP_TO_MAIN_ACTIVITY".equals(action)) {
                    Intent main = new Intent(activity.getApplicationContext(), ContainerActivityGroup.class);
                    main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(main);
                }
                activity.finish();
                break;
            }
            case 15:
                ((WifiConnectFragment) owner).refreshWifiState();
                break;
            case 16:
                ((ViewerConnectFragment) owner).refreshLocalIp();
                break;
            default:
                break;
        }
    }
}
