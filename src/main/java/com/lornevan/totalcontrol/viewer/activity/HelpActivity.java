package com.lornevan.totalcontrol.viewer.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppClickListener;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

/**
 * Help screen whose only interactive control is the back view wired in onCreate.
 */
public class HelpActivity extends BaseActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewNoTitle(R.layout.activity_help);

		findViewById(R.id.back)
				.setOnClickListener(new AppClickListener(this, 16));
	}


}
