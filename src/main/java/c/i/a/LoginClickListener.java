package c.i.a;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.util.ServiceHelper;

import com.lornevan.totalcontrol.MobileAgentActivity;
import com.lornevan.totalcontrol.R;

/**
 * The login dialog's OK button: the typed account and the hash of the typed password must match
 * the registered ones (prefs enter_account / enter_password); then the screen counts as logged in.
 */
public class LoginClickListener implements View.OnClickListener {
	public final MobileAgentActivity activity;
	public final EditText accountText;
	public final EditText passwordText;
	public final AlertDialog dialog;

	public LoginClickListener(MobileAgentActivity activity, EditText accountText, EditText passwordText, AlertDialog dialog) {
		this.activity = activity;
		this.accountText = accountText;
		this.passwordText = passwordText;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		String acc = accountText.getText().toString().trim();
		String psw = passwordText.getText().toString();
		SharedPreferences prefs = activity.application.prefs;
		int message;
		if (acc.equals("")) {
			message = R.string.text_input_account;
		} else if (psw.equals("")) {
			message = R.string.text_input_password;
		} else if (prefs.getString("enter_account", "").trim().equals("")) {
			message = R.string.text_not_account;
		} else if (acc.equals(prefs.getString("enter_account", "").trim())
				&& ServiceHelper.hashPassword(psw).equals(prefs.getString("enter_password", "").trim())) {
			MobileAgentActivity.loggedIn = true;
			dialog.dismiss();
			return;
		} else {
			message = R.string.text_enter_account_or_password_error;
		}
		Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
}
