package code.internal.app.about;

import android.view.View;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.conf.AboutActivity;

/** The "support" row of the about screen: a mail to the support address. */
public class SupportClickListener implements View.OnClickListener {
	public final AboutActivity activity;

	public SupportClickListener(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AboutActivity.sendEmail(activity, new String[]{activity.getString(R.string.text_email_address)},
				activity.getString(R.string.app_name));
	}
}
