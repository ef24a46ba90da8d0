package c.i.a;

import android.view.View;

import com.lornevan.totalcontrol.MobileAgentActivity;

/** The network dialog's cancel button: closes the dialog. */
public class DismissClickListener implements View.OnClickListener {
	public final MobileAgentActivity activity;

	public DismissClickListener(MobileAgentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.networkSetDialog.dismiss();
	}
}
