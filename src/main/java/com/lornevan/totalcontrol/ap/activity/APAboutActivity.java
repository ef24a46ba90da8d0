package com.lornevan.totalcontrol.ap.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import app.device.DeviceUtil;

import app.ui.AboutClickListener;

import app.ui.NoOpClickListener;

/**
 * About screen, with two layouts. When DeviceUtil.isModeFive() is true, only stored HTML is shown
 * and none of the view fields below are assigned, so they stay null.
 */
public class APAboutActivity extends BaseActivity{

	public TextView versionView;
	public TextView officialWebsiteView;
	public LinearLayout emailLayout;
	public TextView connectModelView;
	public LinearLayout togetherLayout;
	public long lastTime;
	public int mode;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DeviceUtil.isModeFive()) {
			setContentViewNoTitle(R.layout.ap_about_layout_cn);
			String about = app.prefs.getString("about_html", "");
			((TextView)findViewById(R.id.content_tce)).setText(Html.fromHtml(about));
		} else {
			setContentViewNoTitle(R.layout.about_layout);
			versionView = (TextView)findViewById(R.id.verison);
			connectModelView = (TextView)findViewById(R.id.connect_model);
			togetherLayout = (LinearLayout)findViewById(R.id.url_together);
			officialWebsiteView = (TextView)findViewById(R.id.official_website);
			emailLayout = (LinearLayout)findViewById(R.id.url_email);
			if (MaApplication.international) {
				findViewById(R.id.case_number).setVisibility(View.GONE);
				officialWebsiteView.setText(R.string.text_official_website_international);
				((TextView)findViewById(R.id.copyright)).setText(R.string.copyright_international);
				((TextView)findViewById(R.id.copyright_content)).setText(R.string.copyright_content_international);
			} else {
				officialWebsiteView.setText(R.string.text_official_website);
				((TextView)findViewById(R.id.copyright)).setText(R.string.copyright);
				((TextView)findViewById(R.id.copyright_content)).setText(R.string.copyright_content);
			}

			String[] versions = app.getTcVersion().split("\\.");
			String strVersion  = "";
			for (int i=0; i<versions.length-1;i++) {
				// This avoids a leading dot before the first part.
				if (!strVersion.equals(""))
					strVersion += "." + versions[i];
				else
					strVersion = versions[i];
			}
			strVersion +=" (" + versions[versions.length -1] + ")";
			versionView.setText(getString(R.string.about_version, strVersion));
			if (ContainerActivityGroup.isServerConnected(app)){
				int connectModel = app.prefs.getInt("SOCKET_CONNECT_MODEL", -1);
				// If the preference was never stored, it reads as -1 and is shown as mode 1.
				if (connectModel == -1){
					connectModel = 1;
				}
				connectModelView.setText(getString(R.string.socket_connect_model, connectModel + ""));
				connectModelView.setVisibility(View.VISIBLE);
			}else {
				connectModelView.setVisibility(View.GONE);
			}
			officialWebsiteView.setOnClickListener(new NoOpClickListener());
			togetherLayout.setOnClickListener(new AboutClickListener(this, 1));
			emailLayout.setOnClickListener(new AboutClickListener(this, 2));

			((ImageView)findViewById(R.id.icon_sigma)).setOnClickListener(new AboutClickListener(this, 3));
		}
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new AboutClickListener(this, 0));
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		Log.i("APAboutActivity", "onDestroy.");
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		Log.i("APAboutActivity", "onPause.");
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		Log.i("APAboutActivity", "onResume.");
	}
	
	/**
	 * Opens an email app addressed to the given recipients, with an empty subject. Any failure,
	 * such as no app handling mailto, is logged and shown as a toast instead of being thrown.
	 */
	public static void sendEmail(Context context, String[] emails) {
		try {
			// 发送邮件的意图
			Uri uri = Uri.parse("mailto:");
			// ACTION_SENDTO with a mailto: URI limits the handlers to email apps.
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_EMAIL, emails);
			context.startActivity(intent);

		} catch (Exception e) {
			Log.e("APAboutActivity", "email is wrong:", e);
			Toast.makeText(context, R.string.text_email_null, Toast.LENGTH_LONG).show();
		}
	}
}
