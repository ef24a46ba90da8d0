package c.i.a;

import android.app.AlertDialog;
import android.view.View;

import com.lornevan.totalcontrol.MobileAgentActivity;

/** The login dialog's cancel button: closes the dialog. */
public class CancelClickListener implements View.OnClickListener {
	public final MobileAgentActivity activity;
	public final AlertDialog dialog;

	public CancelClickListener(MobileAgentActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
