/*
 * Shows a static screen by handing one fixed layout to the base activity's setRawContentView; it
 * keeps no state and handles no input.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.os.Bundle;

import com.lornevan.totalcontrol.R;

/**
 * 被控端IP地址不一致时的提示页面
 */
public class DifferentIpAdressTipActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRawContentView(R.layout.different_ip_adress);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
