package com.lornevan.totalcontrol.activity.dialog;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppClickListener;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

/**
 * Shows the "KEY_CONTENT" extra with a close button. A missing extra leaves the text empty.
 */
public class DialogToast extends BaseActivity {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewNoTitle(R.layout.dialog_toast_layout);

        // A transparent window background leaves only the layout's own shape visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setFinishOnTouchOutside(false);

        String content = getIntent().getStringExtra("KEY_CONTENT");

        ((TextView) findViewById(R.id.content)).setText(content);

        ((TextView) findViewById(R.id.btn_close)).setOnClickListener(new AppClickListener(this, 10));
    }
}
