package com.lornevan.totalcontrol.activity.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppClickListener;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import app.callbacks.ProtocolHandler;

import app.device.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guides the user to grant usage-stats access. The static isVisible flag stops a second launch
 * while the dialog is shown.
 */
public class DialogRequestUsageStatsPermission extends BaseActivity {

    public static boolean isVisible;

    public ImageView helpImage1, helpImage2;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isVisible is also cleared in onPause and onStop, so a launch made while this dialog is
        // in the background opens another one.
        if (isVisible) {
            Log.e(logTag, "multip lunch dialog");
            finish();
            return;
        }

        isVisible = true;

        Display dp = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        dp.getMetrics(dm);

        setContentViewNoTitle(R.layout.request_usage_stats_permission);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window is 70% of the screen width, truncated. For example, a 1080 px wide screen
        // gives 756 px. Height follows the content.
        lp.width = (int)(dm.widthPixels * 0.7);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        final TextView skipBtn = (TextView) findViewById(R.id.btn_skip);

        helpImage1 = (ImageView) findViewById(R.id.img1);
        helpImage2 = (ImageView) findViewById(R.id.img2);

        // Locales starting with "zh" get their own help images. All others get the English ones.
        if (PhoneUtils.getLocaleTag().startsWith("zh")) {
            helpImage1.setImageResource(R.drawable.help_usage_accesse_1);
            helpImage2.setImageResource(R.drawable.help_usage_accesse_2);
        } else {
            helpImage1.setImageResource(R.drawable.help_usage_accesse_en_1);
            helpImage2.setImageResource(R.drawable.help_usage_accesse_en_2);
        }


        skipBtn.setOnClickListener(new AppClickListener(this, 8));

        // register broadcast
        finishReceiver = new CommonBroadCast();
        // Any "broadcast.msg.finish" broadcast closes the dialog. The receiver stays registered
        // until onDestroy.
        IntentFilter finishFilter = new IntentFilter("broadcast.msg.finish");
        MaApplication.registerReceiverCompat(this, finishReceiver
            , finishFilter);
    }

    @Override
    public final void onRestart() {
        super.onRestart();

        Log.i(logTag, "onRestart()");
    }

    @Override
    public final void onResume() {
        super.onResume();

        isVisible = true;

        Log.i(logTag, "onRestart()");
    }

    @Override
    public final void onPause() {
        super.onPause();

        isVisible = false;

        Log.i(logTag, "onPause()");
    }

    @Override
    public final void onStop() {
        Log.i(logTag, "onStop()");

        isVisible = false;

        super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            if (finishReceiver != null) {
                unregisterReceiver(finishReceiver);
                finishReceiver = null;
            }
        } catch(Exception e) {
            Log.e(logTag, "unregisterReceiver():", e);
        }

    }

    @Override
    public final void finish() {
        Log.i(logTag, "finish()");

        super.finish();
    }

    public class CommonBroadCast extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("broadcast.msg.finish")) {
                DialogRequestUsageStatsPermission.this.finish();
            }
        }
    }

    public CommonBroadCast finishReceiver = null;

    /**
     * Runs on return from any started activity, whatever the request code. The dialog closes only
     * if the permission is now granted; otherwise it stays open.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        if ( PhoneUtils.checkUsageStatsPermission(app) ) {


            // The grant is reported twice: as a boolean in packet 413, and as the string "true" in
            // message 1070. A JSON error in one does not stop the other.
            try {
                JSONObject json = new JSONObject();
                json.put("usage_state_permission", true);
                ProtocolHandler presentHandler = ProtocolHandler.getInstance(getApplicationContext(), app);
                presentHandler.postBytes(json.toString().getBytes(), 413, json.toString().getBytes().length);
            }  catch (JSONException jp) {
                Log.i(logTag, "send msg usage_state_permission",jp);
            }

            try {
                JSONObject json = new JSONObject();
                json.put("usage_state_permission", "true");
                MaApplication.sendMessage(1070, json.toString());

            }  catch (JSONException e) {
                Log.i(logTag, "send msg usage_state_permission",e);
            }
            finish();
        } else {
            Log.e(logTag, "user does not allow usage_state_permission!");
        }

    }

}
