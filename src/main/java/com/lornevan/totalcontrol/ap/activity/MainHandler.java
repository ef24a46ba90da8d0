package com.lornevan.totalcontrol.ap.activity;

import android.os.Handler;
import android.os.Looper;

/** The calibration-type screen's main-thread handler (it is sent no message of its own). */
public class MainHandler extends Handler {
    public final CalibrationTypeActivity activity;

    public MainHandler(CalibrationTypeActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }
}
