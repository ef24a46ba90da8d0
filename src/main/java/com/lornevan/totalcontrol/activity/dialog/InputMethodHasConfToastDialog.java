package com.lornevan.totalcontrol.activity.dialog;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.d_2;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

/**
 * Shows input_method_toast_layout.
 */
public class InputMethodHasConfToastDialog extends BaseActivity {

    public final d_2 handler = new d_2(this, Looper.getMainLooper(), 9);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewNoTitle(R.layout.input_method_toast_layout);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Message 1 is posted 4 s after every resume, so repeated resumes queue one message each.
        this.handler.sendEmptyMessageDelayed(1, 4000);
    }
}
