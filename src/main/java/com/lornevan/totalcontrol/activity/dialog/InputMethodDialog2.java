package com.lornevan.totalcontrol.activity.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

/**
 * Has no layout. It shows the system input method picker and finishes at once. The static instance
 * field blocks another launch until onDestroy.
 */
public class InputMethodDialog2 extends BaseActivity implements View.OnClickListener  {

    public static InputMethodDialog2 instance;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (instance != null) {
            Log.w("InputMethodDialog2", "multip lunch dialog");
            finish();
            return;
        }

        instance = this;

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();

        finish();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        instance = null;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {

        case R.id.btn_3:
            InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            methodManager.showInputMethodPicker();
            throw null;

        case R.id.btn_cancel:
            finish();
            break;
        }
    }
}
