package androidx.appcompat.widget;

import android.text.Editable;
import android.text.TextWatcher;

import android.util.Log;
import android.view.View;
import com.lornevan.totalcontrol.ap.activity.SettingActivity;
import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;
import viewer.socket.ConnectionManager;

/**
 * The app's merged text watcher, told apart by the kind number given with the owner. Each kind
 * casts the owner to its own type and calls into it after the text changed.
 */
public final class AppTextWatcher implements TextWatcher {
    public final int kind;
    public final Object owner;

    public AppTextWatcher(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (kind) {
            // SettingActivity password (2): an empty field shows the prompt, any other text is
            // saved as the connection password.
            case 2: {
                SettingActivity activity = (SettingActivity) owner;
                String password = s.toString().trim();
                if (password.isEmpty()) {
                    activity.passwordPrompt.setVisibility(View.VISIBLE);
                } else {
                    activity.passwordPrompt.setVisibility(View.GONE);
                    SettingActivity.savePassword(activity, "SettingActivity", password);
                }
                break;
            }
            // RenderSurfaceActivity's hidden field (3), the direct-typing mode: what is typed goes
            // to the PC as the input bar's Send sends it (2010), and the field is cleared.
            case 3: {
                RenderSurfaceActivity activity = (RenderSurfaceActivity) owner;
                String text = s.toString();
                if (text.isEmpty()) {
                    break;
                }
                s.clear();
                try {
                    ConnectionManager.getInstance(activity.getApplicationContext()).sendTextInput(1, text);
                } catch (Exception e) {
                    Log.e(activity.logTag, "send text(" + text + ")", e);
                }
                break;
            }
            default:
                break;
        }
    }
}
