package com.lornevan.totalcontrol.ap.activity;

import android.os.Bundle;

import com.lornevan.totalcontrol.R;

public class WarringFirewallOpenActivity extends BaseActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Static warning page with no listeners attached here.
		setRawContentView(R.layout.warring_firewall_open);
	}
}
