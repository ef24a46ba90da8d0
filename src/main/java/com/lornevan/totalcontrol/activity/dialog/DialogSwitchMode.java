package com.lornevan.totalcontrol.activity.dialog;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.datepicker.ConnectDialogClickListener;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

import app.ui.clicklisteners.DialogSwitchModeClickListener;

/**
 * Offers a switch between the two modes selected by the "mode" extra.
 */
public class DialogSwitchMode extends BaseActivity {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewNoTitle(R.layout.dialog_switch_mode);

        setFinishOnTouchOutside(false);

        TextView titleView = (TextView) findViewById(R.id.title);
        Button swithcModeButton = (Button) findViewById(R.id.switch_aai_mode);
        Button backButton = (Button) findViewById(R.id.back);

        // Mode 1 shows ats as current and offers aou; mode 2 does the reverse. Any other value,
        // including a missing extra (0), finishes the activity, though the buttons below are still
        // wired.
        int mode = getIntent().getIntExtra("mode", 0);
        switch (mode) {
        case 1:
            titleView.setText(getString(R.string.aai_connect_mode, getString(R.string.aai_ats)));
            swithcModeButton.setText(getString(R.string.switch_aai_mode, getString(R.string.aai_aou)));
            break;
        case 2:
            titleView.setText(getString(R.string.aai_connect_mode, getString(R.string.aai_aou)));
            swithcModeButton.setText(getString(R.string.switch_aai_mode, getString(R.string.aai_ats)));
            break;
        default:
            finish();
            break;
        }

        swithcModeButton.setOnClickListener(new DialogSwitchModeClickListener(this, mode));

        backButton.setOnClickListener(new ConnectDialogClickListener(this, 5));
    }
}
