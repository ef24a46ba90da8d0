package com.lornevan.totalcontrol.ap.activity;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.lornevan.totalcontrol.R;

/** The "event driver" mode radio (event_model 3): input calibration is on, TOUCHMODE=3 goes to the fbconf files. */
public class EventDriverListener implements CompoundButton.OnCheckedChangeListener {
    public final CalibrationTypeActivity activity;
    public final SharedPreferences prefs;

    public EventDriverListener(CalibrationTypeActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            return;
        }
        activity.touch_model.setChecked(false);
        activity.input_calibration.setEnabled(true);
        activity.arrow.setImageResource(R.drawable.arrow_blue);
        prefs.edit().putInt("event_model", 3).commit();
        CalibrationTypeActivity.writeTouchMode(3, activity.logTag);
    }
}
