/*
 * Dispatches clicks on the settings screen by mode. The actions are closing the screen, switching
 * two security options read from the activity's preferences, toggling password visibility, opening
 * a system settings screen, or opening the about screen.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.APAboutActivity;
import com.lornevan.totalcontrol.ap.activity.SettingActivity;

public final class SettingClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingActivity activity;

    public SettingClickListener(SettingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                activity.finish();
                break;
            case 1:
                SettingActivity settingActivity = this.activity;
                // notify_confirm defaults to 1 when unset, so an unset value passes false; only a
                // stored 0 passes true.
                if (settingActivity.preferences.getInt("notify_confirm", 1) == 0) {
                    SettingActivity.setSecurityState(settingActivity, true);
                } else {
                    SettingActivity.setSecurityState(settingActivity, false);
                }
                break;
            case 2:
                SettingActivity settingActivity2 = this.activity;
                // check_password defaults to 0 and maps the other way round: 0 passes false and
                // any other value passes true.
                if (settingActivity2.preferences.getInt("check_password", 0) == 0) {
                    SettingActivity.setSecurityState(settingActivity2, false);
                } else {
                    SettingActivity.setSecurityState(settingActivity2, true);
                }
                break;
            case 3:
                SettingActivity settingActivity3 = this.activity;
                SharedPreferences.Editor edit = settingActivity3.preferences.edit();
                // The stored show_password flag, not the field's current input type, decides the
                // direction. A value of 1 switches to input type 129 with the pwd_show icon and
                // stores 0; any other value switches to 144 with pwd_hide and stores 1.
                if (settingActivity3.preferences.getInt("show_password", 0) == 1) {
                    settingActivity3.showPasswordToggle.setImageResource(R.drawable.pwd_show);
                    edit.putInt("show_password", 0);
                    settingActivity3.passwordInput.setInputType(129);
                } else {
                    settingActivity3.showPasswordToggle.setImageResource(R.drawable.pwd_hide);
                    edit.putInt("show_password", 1);
                    settingActivity3.passwordInput.setInputType(144);
                }
                // commit writes the change synchronously before returning, unlike apply.
                edit.commit();
                // Changing the input type can move the cursor, so it is placed back after the last
                // character.
                settingActivity3.passwordInput.setSelection(settingActivity3.passwordInput.getText().toString().length());
                break;
            case 4:
                Activity activity = this.activity;
                boolean z = false;
                // Any Exception from the first launch, not only a missing settings screen,
                // triggers the fallback.
                try {
                    // Request code 2 marks the notification listener screen and code 3 the
                    // accessibility fallback, so the returning results can be told apart.
                    activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 2);
                    z = true;
                } catch (Exception e) { }
                // Fall back to accessibility settings when the notification listener screen is unavailable.
                if (!z) {
                    Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                    intent.addFlags(268435456);
                    activity.startActivityForResult(intent, 3);
                    break;
                }
                break;
            default:
                Context context = this.activity;
                context.startActivity(new Intent(context, APAboutActivity.class));
                break;
        }
    }
}
