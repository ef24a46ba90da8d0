package androidx.appcompat.app;

import android.app.Activity;
import android.view.View;

import android.content.Intent;
import app.connect.ViewerConnectFragment;
import com.lornevan.totalcontrol.ap.activity.ConnectionWaitActivity;
import com.lornevan.totalcontrol.viewer.activity.HelpActivity;

/**
 * The app's merged click listener: one class for many owners, told apart by the kind number given
 * with the owner. Each kind casts the owner to its own type and calls into it.
 */
public final class AppClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public AppClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            // Buttons that close their screen: DialogDownloadApp cancel and ConnectRequestDialog
            // refuse (7), DialogSwitchModeConfirm cancel (9), DialogToast close (10),
            // LocationActivity tap (13), RespondFinishActivity close (15), the viewer's
            // HelpActivity back (16), SelectedDeviceActivity back (17), SelectedGroupActivity back (18).
            case 16:
            case 17:
            case 18:
            case 7:
            case 9:
            case 10:
            case 13:
            case 15:
                ((Activity) owner).finish();
                break;
            case 11: {
                ConnectionWaitActivity activity = (ConnectionWaitActivity) owner;
                activity.openMainActivity();
                activity.finish();
                break;
            }
            case 8:
                // DialogRequestUsageStatsPermission: its onActivityResult reports the grant.
                ((Activity) owner).startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS), 1);
                break;
            case 19: {
                ViewerConnectFragment fragment = (ViewerConnectFragment) owner;
                fragment.startActivity(new Intent(fragment.requireContext(), HelpActivity.class));
                break;
            }
            default:
                break;
        }
    }
}
