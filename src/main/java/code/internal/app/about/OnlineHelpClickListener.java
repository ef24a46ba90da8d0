package code.internal.app.about;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.conf.AboutActivity;

/** The "online help" row of the about screen: opens the help page in a browser. */
public class OnlineHelpClickListener implements View.OnClickListener {
	public final AboutActivity activity;

	public OnlineHelpClickListener(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.online_help_url))));
	}
}
