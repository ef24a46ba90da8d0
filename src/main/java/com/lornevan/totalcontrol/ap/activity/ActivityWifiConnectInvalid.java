package com.lornevan.totalcontrol.ap.activity;

import android.os.Bundle;

import com.lornevan.totalcontrol.R;

public class ActivityWifiConnectInvalid extends BaseActivity {

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Plain setContentView, without the custom title bar that BaseActivity.setContentView adds.
    setRawContentView(R.layout.wifi_connect_invalid);
  }
}
