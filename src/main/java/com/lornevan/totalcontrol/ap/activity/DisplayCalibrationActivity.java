package com.lornevan.totalcontrol.ap.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.lornevan.totalcontrol.R;

public class DisplayCalibrationActivity extends BaseActivity {
    Button autoCalibrationButton;
    public BroadcastReceiver calibrationReceiver = new AutoCalibrationReceiver(this);
    public static String ACTION_AUTO_CALIBRATION = "action.auto.calibration";

    public static String ACTION_AUTO_CALIBRATION_COMPLETE = "action.auto.calibration.complete";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_calibration_layout);
        autoCalibrationButton = (Button) this.findViewById(R.id.btn_auto_clibration);

        autoCalibrationButton.setOnClickListener(new AutoCalibrationClickListener(this));
    }

    @Override
    public void onPause() {
        Log.d("target_log", "-- DisplayCalibrationActivity onPause unregisterReceiver--");
        unregisterReceiver(calibrationReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        if (autoCalibrationButton != null) {
            autoCalibrationButton.setEnabled(true);
        }
        Log.i("target_log", "-- DisplayCalibrationActivity onResume registerReceiver--");
        String[] actions = {ACTION_AUTO_CALIBRATION};
        BroadcastReceiver receiver = this.calibrationReceiver;
        if (actions.length > 0 && receiver != null) {
            IntentFilter filter = new IntentFilter();
            for (int index = actions.length - 1; index >= 0; index--) {
                filter.addAction(actions[index]);
            }
            registerReceiver(receiver, filter);
        }
        super.onResume();
    }

}
