package com.lornevan.totalcontrol.activity.dialog;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppClickListener;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

import app.ui.clicklisteners.DialogSwitchModeConfirmClickListener;

/**
 * Asks the user to confirm a switch of mode.
 */
public class DialogSwitchModeConfirm extends BaseActivity {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewNoTitle(R.layout.dialog_switch_mode_confirm);

        setFinishOnTouchOutside(false);

        TextView titleView = (TextView) findViewById(R.id.toast_title);
        TextView describeView = (TextView) findViewById(R.id.describe);

        // A missing "mode" defaults to 2, the only value handled. Any other value finishes the
        // activity, though both buttons are still wired.
        int mode = getIntent().getIntExtra("mode", 2);
        switch (mode) {
        case 2:
            titleView.setText(R.string.switch_aou_title);
            describeView.setText(R.string.switch_aou_des);
            break;
        default:
            finish();
            break;
        }

        findViewById(R.id.btn_cancel).setOnClickListener(new AppClickListener(this, 9));

        findViewById(R.id.btn_ok).setOnClickListener(new DialogSwitchModeConfirmClickListener(this, mode));
    }
}
