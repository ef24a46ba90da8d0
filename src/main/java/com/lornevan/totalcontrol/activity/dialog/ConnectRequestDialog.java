package com.lornevan.totalcontrol.activity.dialog;

import app.util.LogHelper;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.d_2;
import androidx.appcompat.app.AppReceiver;

import com.google.android.material.datepicker.ConnectDialogClickListener;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;

import app.config.WorkerThread;

import app.device.DeviceUtil;

import app.model.Packet;

/**
 * Confirms a change of connection mode. The modes come from the "old.connect.mode" and
 * "new.connect.mode" extras, which both default to 0. The static instance field allows only one
 * dialog at a time.
 */
public class ConnectRequestDialog extends BaseActivity {
    public TextView titleView;
    public TextView describeView;
    public TextView subDescribeView;
    public TextView refuseView;
    public TextView agreeView;

    /**
     * onDestroy checks this flag. While it is false, destroying the dialog runs handleDismiss to
     * report the dismissal.
     */
    public boolean resultSent = false;
    public int requestTimeout = 20;

    public WorkerThread connectThread;
    public short oldConnectMode;
    public short newConnectMode;
    public Intent intent;
    public AppReceiver closeReceiver;

    public final d_2 handler = new d_2(this, Looper.getMainLooper(), 7);

    public static ConnectRequestDialog instance;



    /**
     * Runs when the dialog closes without a result being sent. It stops the worker thread and
     * sends a fixed message. Only when new mode 1 replaces old mode 0 does it also clear
     * notification 11, broadcast an interface change and send a notice.
     */
    public final void handleDismiss() {
        // The thread is copied to a local and the field cleared first, so a second call finds
        // nothing to interrupt.
        Thread thread = connectThread;
        if ( thread != null ) {
            connectThread = null;
            try {
                thread.interrupt();
            } catch(Exception ex) {
            }
        }
        MaApplication.submitBytes(1, 158, -1, null);

        // Only the dialog that holds instance gets here, so the modes were read in onCreate.
        if ( newConnectMode == 1 && oldConnectMode == 0 ) {
            DeviceUtil.cancelNotification(getBaseContext(), 11);
            DeviceUtil.cancelNotification(getApplicationContext(), 11);
            ContainerActivityGroup.sendInterfaceChangeBroadcast(getApplicationContext(), 2);

            // A missing "ma_or_ms" extra counts as 1, which uses submitBytes rather than a socket
            // packet.
            if (intent.getIntExtra("ma_or_ms", 1) == 1) {
                MaApplication.submitBytes(1, 241, 2, null);
            } else {
                MaApplication.sendSocketCommand(new Packet(null, 104, 2));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (instance != null) {
            Log.e("ConnectRequestDialog", "multiple lunch dialog");
            finish();
            return;
        }

        instance = this;

        setContentViewNoTitle(R.layout.connect_confirm_dialog);

        setFinishOnTouchOutside(false);

        titleView = (TextView) findViewById(R.id.toast_title);
        describeView = (TextView) findViewById(R.id.describe);
        subDescribeView = (TextView) findViewById(R.id.sub_describe);

        refuseView = (TextView) findViewById(R.id.request_refuse);
        agreeView = (TextView) findViewById(R.id.request_agree);

        intent = getIntent();
        intent.getStringExtra("connected.device.name");
        oldConnectMode = intent.getShortExtra("old.connect.mode", (short) 0);
        newConnectMode = intent.getShortExtra("new.connect.mode", (short) 0);

        LogHelper.appendAndLog(new StringBuilder("connectedDeviceMode:").append(oldConnectMode).append(" | newConnectRequestMode:"), newConnectMode, "ConnectRequestDialog");

        // The hint stays hidden unless the mode-1-from-0-or-1 branch shows it.
        subDescribeView.setVisibility(View.GONE);
        // Only new mode 1 from old mode 0 or 1 starts the worker thread. New mode 2 accepts only
        // old mode 1 or 7. Every other pair falls back to showDefaultMessage.
        switch(newConnectMode) {
        case 1:
            switch(oldConnectMode) {
            case 0:
            case 1:
                titleView.setText(R.string.wifi_connect_confirmation_title);
                describeView.setText(getString(R.string.wifi_connect_request_content));
                subDescribeView.setText(R.string.wifi_connect_password_hint);
                subDescribeView.setVisibility(View.VISIBLE);

                connectThread = new WorkerThread(this, 2);
                connectThread.setDaemon(true);
                connectThread.start();
                break;

            case 2:
                titleView.setText(R.string.wifi_connect_request_title);
                describeView.setText(getString(R.string.usb_to_wifi_connect_content));
                break;

            default:
                showDefaultMessage();
                break;
            }
            break;

        case 2:
            // The app name inserted into the text depends on MaApplication.international.
            int appName = MaApplication.international ? R.string.app_name_international : R.string.app_name_ap;
            switch(oldConnectMode) {
            case 1:
                titleView.setText(R.string.wifi_to_usb_connect_content);
                describeView.setText(getString(R.string.wifi_to_usb_connect_title, getString(appName)));
                break;
            case 7:
                titleView.setText(R.string.wifi_to_usb_connect_content);
                describeView.setText(getString(R.string.projection_to_usb_connect_content, getString(appName)));
                break;
            default:
                showDefaultMessage();
                break;
            }
            break;

        default:
            showDefaultMessage();
            break;
        }

        refuseView.setOnClickListener(new androidx.appcompat.app.AppClickListener(this, 7));
        agreeView.setOnClickListener(new ConnectDialogClickListener(this, 4));
    }

    public final void showDefaultMessage() {
        titleView.setText(R.string.connect_request_title);

        int appName = MaApplication.international ? R.string.app_name_international : R.string.app_name_ap;
        describeView.setText(getString(R.string.not_allow_screen_describe, getString(appName)));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (instance != this) {
            return;
        }

        // Clearing the field here means handleDismiss below skips its own interrupt.
        if (connectThread != null) {
            Thread t = connectThread;
            connectThread = null;
            if (t != null) {
                try {
                    t.interrupt();
                } catch(Exception e) {
                }
            }
        }

        instance = null;
        if (!resultSent) {
            handleDismiss();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // The receiver registered in onResume is removed here, so "action.close.dialog" only
        // closes the dialog while it is in the foreground. The catch covers a pause with no
        // receiver registered.
        try {
            unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            Log.e("ConnectRequestDialog", "unregisterReceiver()", e);
        }

        closeReceiver = null;
    }
    
    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A new receiver is made on every resume, paired with the unregister in onPause.
        closeReceiver = new AppReceiver(this, 4);
        IntentFilter filter = new IntentFilter("action.close.dialog");
        MaApplication.registerReceiverCompat(this, closeReceiver
            , filter);

    }
}
