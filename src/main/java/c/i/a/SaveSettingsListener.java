package c.i.a;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.config.RuntimeConfig;

import c.i.a.d0.PrefKeys;

import com.lornevan.totalcontrol.MobileAgentActivity;
import com.lornevan.totalcontrol.util.ConfigFileWriter;

import java.io.File;

/** The network dialog's OK button: saves CTL_TOHOST and CTL_TOPORT to the network config, then closes it. */
public class SaveSettingsListener implements View.OnClickListener {
	public final MobileAgentActivity activity;
	public final EditText ipText;
	public final EditText portText;
	public final Context context;

	public SaveSettingsListener(MobileAgentActivity activity, EditText ipText, EditText portText, Context context) {
		this.activity = activity;
		this.ipText = ipText;
		this.portText = portText;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		String file = RuntimeConfig.path(PrefKeys.PREFERENCE_NTC_CFG_FILE);
		new File(file).getParentFile().mkdirs();
		ConfigFileWriter.writeValue("===MobileAgentActivity===", file, "CTL_TOHOST", ipText.getText().toString().trim());
		ConfigFileWriter.writeValue("===MobileAgentActivity===", file, "CTL_TOPORT", portText.getText().toString().trim());
		activity.networkSetDialog.dismiss();
	}
}
