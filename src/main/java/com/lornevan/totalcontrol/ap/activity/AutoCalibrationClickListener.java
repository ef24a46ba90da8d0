package com.lornevan.totalcontrol.ap.activity;

import android.view.View;

/**
 * The auto-calibration button: it is disabled while the native input process (127.0.0.1:11005)
 * runs "auto_calibration"; the process reports the end with the action.auto.calibration broadcast.
 */
public class AutoCalibrationClickListener implements View.OnClickListener {
    public final DisplayCalibrationActivity activity;

    public AutoCalibrationClickListener(DisplayCalibrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                CalibrationTypeActivity.sendCommand("auto_calibration");
            }
        }).start();
    }
}
