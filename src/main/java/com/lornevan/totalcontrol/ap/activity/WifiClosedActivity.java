package com.lornevan.totalcontrol.ap.activity;

import android.os.Bundle;

import com.lornevan.totalcontrol.R;

public class WifiClosedActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static page with no listeners attached here.
        setRawContentView(R.layout.wifi_disable_switch_layout);
    }
}
