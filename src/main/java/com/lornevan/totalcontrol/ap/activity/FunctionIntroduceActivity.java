/*
 * Shows an introduction screen with a splash image chosen by locale and the app title, and writes
 * first_login and update_login as false to ap_preferences. It registers a receiver for
 * system-dialog closing, action.finish and back-press broadcasts, and posts a dispatch task to the
 * main looper three seconds after creation. onDestroy unregisters that receiver and clears the
 * app's updateChecked flag.
 */
package com.lornevan.totalcontrol.ap.activity;

import app.device.PhoneUtils;
import app.net.DispatchTask;
import app.ui.WindowInsetsNavBarListener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppReceiver;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

/**
 * 软件介绍
 *
 */
public class FunctionIntroduceActivity extends BaseActivity {

    private static final String TAG = "FunctionIntroduceActivity";

    public AppReceiver finishReceiver;

    public static final int DEFAULT_STATE = 0;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "requestCode = " + requestCode);
        // Only request code 10 finishes this screen; other codes are only logged.
        switch (requestCode) {
            case 10:
                finish();
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewNoTitle(R.layout.introduce_layout);

        // A locale tag containing zh selects the Chinese splash image, and any other tag selects
        // the English one.
        if (PhoneUtils.getLocaleTag().contains("zh")) {
            ((ImageView) this.findViewById(R.id.img)).setBackgroundResource(R.drawable.splash);
        } else {
            ((ImageView) this.findViewById(R.id.img)).setBackgroundResource(R.drawable.splash_en);
        }

        String titleName = MaApplication.international
                ? getString(R.string.app_name_international) : getString(R.string.app_name_ap);
        ((TextView) this.findViewById(R.id.name)).setText(titleName);

        // Both flags are written false every time this screen is created; apply saves them
        // asynchronously.
        SharedPreferences prefs = getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("first_login", false);
        e.putBoolean("update_login", false);
        e.apply();

        finishReceiver = new AppReceiver(this, 9);
        IntentFilter it = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        it.addAction("action.finish");
        it.addAction("broadcast.action.backpress");
        MaApplication.registerReceiverCompat(this, finishReceiver, it);

        //finish after 3 seconds
        new Handler(Looper.getMainLooper()).postDelayed(new DispatchTask(this, 24), 3000);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Window w = this.getWindow();
            if (w != null) {
                View decorView = w.getDecorView();
                decorView.setOnApplyWindowInsetsListener(new WindowInsetsNavBarListener(this, 1));
            } else {
                Log.e(TAG, "### getWindow() is null!");
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A failure to unregister is logged so teardown continues and updateChecked is still
        // cleared.
        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceiver(broadcastService)", e);
        }
        app.updateChecked = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        app.saveDisplayMetrics(this);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

}
