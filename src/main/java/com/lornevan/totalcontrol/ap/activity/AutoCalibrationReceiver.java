package com.lornevan.totalcontrol.ap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** action.auto.calibration: the native side finished the auto-calibration, so the button is enabled again. */
public class AutoCalibrationReceiver extends BroadcastReceiver {
    public final DisplayCalibrationActivity activity;

    public AutoCalibrationReceiver(DisplayCalibrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.autoCalibrationButton != null) {
            activity.autoCalibrationButton.setEnabled(true);
        }
    }
}
