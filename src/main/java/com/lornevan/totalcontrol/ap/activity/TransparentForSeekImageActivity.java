package com.lornevan.totalcontrol.ap.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen activity without title that finishes itself as soon as it is resumed.
 */
public class TransparentForSeekImageActivity extends BaseActivity {

    public final String logTag2 = "ThransparentForSeekImageActivity";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before any content view is set; this activity sets none.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i(logTag2, "onDestroy()");
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.i(logTag2, "onResume()");
        // Closes on every resume, so the activity never stays visible.
        finish();
    }
}
