package com.lornevan.totalcontrol.activity.dialog;

import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.d_2;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import app.config.WorkerThread;

import app.ui.clicklisteners.ConnectRequestClickListener;
import app.ui.clicklisteners.MultiActionClickListener;

import app.model.Packet;

/**
 * Asks the user whether to accept an incoming connection. The static instance field limits this to
 * one dialog at a time.
 */
public class ConnectRequest extends BaseActivity {
    public TextView refuseView;
    public TextView agreeView;

    public WorkerThread connectThread;
    public int requestTimeout = 20;
    public static ConnectRequest instance;

    public final d_2 handler = new d_2(this, Looper.getMainLooper(), 6);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // A second launch while a dialog is showing finishes at once and leaves the first dialog
        // in place.
        if (instance != null) {
            Log.e("ConnectRequest", "multiple lunch dialog");
            finish();
            return;
        }

        // When CONNECT_TOAST is false, no dialog is shown. The stored CONNECT_STATUS is sent back
        // straight away, and a missing status (-1) also shows a rejection toast.
        boolean connectPreview = app.prefs.getBoolean("CONNECT_TOAST", true);
        if (!connectPreview) {
            int connectStatus = app.prefs.getInt("CONNECT_STATUS", -1);
            if (connectStatus == -1) {
                Toast.makeText(getApplicationContext(), this.getString(R.string.connection_confirmation_reject), Toast.LENGTH_LONG).show();
            }

            MaApplication.sendSocketCommand(new Packet(null, 1210, app.prefs.getInt("CONNECT_STATUS", -1)));

            finish();
            return;
        }

        // Set only once the dialog will really be shown, so the auto-answer path above never
        // claims the slot.
        instance = this;

        setContentViewNoTitle(R.layout.connect_confirm);

        setFinishOnTouchOutside(false);

        refuseView = (TextView) findViewById(R.id.request_refuse);
        agreeView = (TextView) findViewById(R.id.request_agree);

        RadioButton radioBtn = (RadioButton) findViewById(R.id.radio);
        radioBtn.setOnClickListener(new MultiActionClickListener(this, 0, radioBtn));

        refuseView.setOnClickListener(new ConnectRequestClickListener(this, 0));

        agreeView.setOnClickListener(new ConnectRequestClickListener(this, 1));


        connectThread = new WorkerThread(this, 1);
        connectThread.setDaemon(true);
        connectThread.start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The field is nulled before the interrupt, so nothing else can reach a thread that is
        // being stopped.
        if (instance == this) instance = null;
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
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Leaving the foreground closes the dialog, so no paused state is kept.
        finish();
    }
}
