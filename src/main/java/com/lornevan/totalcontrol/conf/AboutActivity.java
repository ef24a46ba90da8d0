/*
 * Shows the about screen and wires its online-help and support rows to click listeners that are
 * given this activity. A static helper opens an email composer with the given recipients and
 * subject. Any exception from starting that composer is caught and logged, so it never reaches the
 * caller.
 */
package com.lornevan.totalcontrol.conf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import code.internal.app.about.OnlineHelpClickListener;
import code.internal.app.about.SupportClickListener;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

/** About界面 */
public class AboutActivity extends BaseActivity {
	public LinearLayout onlineHelpLayout;
	public LinearLayout supportLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.st_about_layout);
		onlineHelpLayout = (LinearLayout) findViewById(R.id.online_help);
		supportLayout = (LinearLayout) findViewById(R.id.support);
		// 在线帮助
		onlineHelpLayout.setOnClickListener(new OnlineHelpClickListener(AboutActivity.this));
		// 技术支持
		supportLayout.setOnClickListener(new SupportClickListener(AboutActivity.this));
	}

	/**
	 * The mailto: URI with ACTION_SENDTO limits the targets to email apps. Recipients go in
	 * EXTRA_EMAIL as an array rather than in the URI, and a failure such as no matching app only
	 * produces a log line.
	 */
	public static void sendEmail(Context context, String[] to, String subject) {
		try {
			Uri uri = Uri.parse("mailto:");
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_EMAIL, to);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("email", "email is wrong");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
