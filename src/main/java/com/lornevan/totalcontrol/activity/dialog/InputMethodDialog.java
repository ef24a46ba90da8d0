package com.lornevan.totalcontrol.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.d_2;

import projection.ShellCommandTask;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import app.model.Packet;

import java.util.Iterator;
import java.util.List;

/**
 * Walks the user through setting up the Sigma input method. Step 1 opens the input method
 * settings, step 2 opens the picker, and btn_3 opens the picker and relabels cancel as complete.
 */
public class InputMethodDialog extends BaseActivity implements View.OnClickListener {
    public static boolean isVisible;
    public Button step1Button;
    public Button step2Button;
    public Button pickerButton;
    public Button cancelButton;
    public boolean initialized;
    public boolean pickerRequested = false;

    public d_2 handler = new d_2(this, Looper.getMainLooper(), 8);

    /**
     * Matches "Sigma" anywhere in the default input method id. A null setting returns false.
     */
    public static boolean isSigmaDefaultInputMethod(Context context) {
        String current = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (current != null && current.indexOf("Sigma")  > -1) {
            return true;
        }
        return false;
    }

    /**
     * isVisible is reset before the start. ShellCommandTask 1 runs on the main thread 500 ms
     * later, whether or not the dialog opened.
     */
    public static void startDialog(Context context) {
        InputMethodDialog.isVisible = false;
        Intent intent = new Intent(context, InputMethodDialog.class);
        // NEW_TASK is needed because context may not be an activity. SINGLE_TOP reuses a dialog
        // already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new ShellCommandTask(context, 1), 500);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isVisible = true;

        // If Sigma is already the default, this only shows the picker and finishes. initialized
        // stays false, so refreshState does nothing.
        if (InputMethodDialog.isSigmaDefaultInputMethod(this)) {
            this.initialized = false;
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            imm.showInputMethodPicker();

            this.finish();
            return;
        }

        setContentViewNoTitle(R.layout.input_method_layout);

        this.step1Button = (Button) findViewById(R.id.btn_1);
        this.step2Button = (Button) findViewById(R.id.btn_2);
        this.pickerButton = (Button) findViewById(R.id.btn_3);
        this.cancelButton = (Button) findViewById(R.id.btn_cancel);

        this.step1Button.setOnClickListener(this);
        this.step2Button.setOnClickListener(this);
        this.pickerButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // Set last, so refreshState only touches the buttons once they are bound.
        this.initialized = true;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }
    
    @Override
    public final void onResume() {
        super.onResume();

        refreshState();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Nulled so that later clicks and refreshState calls skip the handler.
        handler = null;
    }

    /**
     * If Sigma is not enabled, or the list is null, only step 1 is active. If it is enabled but
     * not the default, only step 2 is active. If it is the default, both steps are disabled,
     * cancel reads complete, and packet 1154 is sent.
     */
    public final synchronized void refreshState() {
        if (!this.initialized) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledMethods = imm.getEnabledInputMethodList();

        if (enabledMethods != null) {
            boolean found = false;
            Iterator<InputMethodInfo> iterator = enabledMethods.iterator();
            while(iterator.hasNext()) {
                if (iterator.next().getServiceName().contains("Sigma")) {
                    found = true;
                    break;
                }
            }

            if (found) {
                if (InputMethodDialog.isSigmaDefaultInputMethod(this) ) {
                    this.step1Button.setBackgroundResource(R.drawable.sigma_step_dis);
                    this.step2Button.setBackgroundResource(R.drawable.sigma_step_dis);
                    this.step1Button.setEnabled(false);
                    this.step2Button.setEnabled(false);
                    
                    this.cancelButton.setText(R.string.btn_complete);
                    // Message 1 is removed and the handler dropped, so nothing is scheduled again
                    // once setup is done.
                    if (this.handler != null) {
                        this.handler.removeMessages(1);
                        this.handler = null;
                    }
                    ((MaApplication)getApplication()).sendSocketCommand(new Packet(null, 1154, 0));
                } else {
                    this.step1Button.setBackgroundResource(R.drawable.sigma_step_dis);
                    this.step2Button.setBackgroundResource(R.drawable.sigma_step_bg);
                    this.step1Button.setEnabled(false);
                    this.step2Button.setEnabled(true);
                    
                }
            } else {
                this.step1Button.setBackgroundResource(R.drawable.sigma_step_bg);
                this.step2Button.setBackgroundResource(R.drawable.sigma_step_dis);
                this.step1Button.setEnabled(true);
                this.step2Button.setEnabled(false);
            }
        } else {
            this.step1Button.setBackgroundResource(R.drawable.sigma_step_bg);
            this.step2Button.setBackgroundResource(R.drawable.sigma_step_dis);
            this.step1Button.setEnabled(true);
            this.step2Button.setEnabled(false);
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_1:
            Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 2 is what onActivityResult checks before refreshing the buttons.
            startActivityForResult(intent, 2);
            break;

        case R.id.btn_2:
            // Message 1 is scheduled at most once, 1 s after the first tap, but the picker opens
            // on every tap.
            if (!this.pickerRequested) {
                this.pickerRequested = true;

                if (this.handler != null) {
                    this.handler.sendEmptyMessageDelayed(1, 1000);
                }
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            break;
            
        case R.id.btn_3:
        	InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            methodManager.showInputMethodPicker();
            this.cancelButton.setText(R.string.btn_complete);
            break;

        case R.id.btn_cancel:
            finish();
            break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 is handled. onResume also refreshes the buttons.
        switch(requestCode) {
        case 2:
            this.refreshState();
            break;
        }
    }
}
