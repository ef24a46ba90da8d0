package com.google.android.material.datepicker;

import android.app.Activity;
import android.view.View;

import app.connect.ConnectModelFragment;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.ConnectRequestDialog;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;

/**
 * Another merged click listener of the app (not the library's), told apart by the kind number
 * given with the owner. Each kind casts the owner to its own type and calls into it.
 */
public final class ConnectDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public ConnectDialogClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            // ConnectRequestDialog agree (4): accepts as USBService does when no confirmation is
            // needed (158 and 241 with 0) and closes; resultSent keeps onDestroy from refusing.
            case 4: {
                ConnectRequestDialog dialog = (ConnectRequestDialog) owner;
                dialog.resultSent = true;
                MaApplication.submitBytes(1, 158, 0, null);
                MaApplication.submitBytes(1, 241, 0, null);
                dialog.finish();
                break;
            }
            // DialogSwitchMode back (5) closes the dialog.
            case 5:
                ((Activity) owner).finish();
                break;
            // ConnectModelFragment close (6): "back" returns to the USB tab, otherwise the PC
            // connection is closed.
            case 6: {
                ConnectModelFragment fragment = (ConnectModelFragment) owner;
                if (fragment.getString(R.string.btn_back).contentEquals(fragment.closeButtonText.getText())) {
                    ContainerActivityGroup.sendInterfaceChangeBroadcast(fragment.app, 1);
                } else {
                    MaApplication.closeControlConnection();
                }
                break;
            }
            default:
                break;
        }
    }
}
