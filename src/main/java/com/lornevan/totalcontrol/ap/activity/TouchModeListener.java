package com.lornevan.totalcontrol.ap.activity;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.lornevan.totalcontrol.R;

/** The "touch" mode radio (event_model 2): input calibration is off, TOUCHMODE=2 goes to the fbconf files. */
public class TouchModeListener implements CompoundButton.OnCheckedChangeListener {
    public final CalibrationTypeActivity activity;
    public final SharedPreferences prefs;

    public TouchModeListener(CalibrationTypeActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            return;
        }
        activity.event_driver.setChecked(false);
        activity.input_calibration.setEnabled(false);
        activity.arrow.setImageResource(R.drawable.arrow);
        prefs.edit().putInt("event_model", 2).commit();
        CalibrationTypeActivity.writeTouchMode(2, activity.logTag);
    }
}
