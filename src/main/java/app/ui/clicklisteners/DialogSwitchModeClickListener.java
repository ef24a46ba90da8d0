/*
 * Handles a click in the switch-mode dialog according to the mode the listener was built with.
 * Mode 1 opens the confirmation dialog with mode 2 in its intent. Mode 2 gathers the device's IP
 * addresses, joins them with '|', and sends them with mode 1 as a JSON message with code 1211. Any
 * other mode only closes the dialog, which is finished in every case.
 */
package app.ui.clicklisteners;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.lornevan.totalcontrol.activity.dialog.DialogSwitchMode;
import com.lornevan.totalcontrol.activity.dialog.DialogSwitchModeConfirm;
import com.lornevan.totalcontrol.root.MaApplication;

import app.device.PhoneUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public final class DialogSwitchModeClickListener implements View.OnClickListener {
    private final DialogSwitchMode dialog;

    private final int mode;

    public DialogSwitchModeClickListener(final DialogSwitchMode dialog, final int mode) {
        this.dialog = dialog;

        this.mode = mode;
    }

    @Override
    public void onClick(final View v) {
        final DialogSwitchMode dialog = this.dialog;

        MaApplication app = dialog.app;
        int mode = this.mode;

        if (mode == 1) {
            Intent intent = new Intent(dialog.getApplicationContext(), DialogSwitchModeConfirm.class);
            intent.putExtra("mode", 2);
            dialog.startActivity(intent);
        } else if (mode == 2) {
            try {
                ArrayList<Map<String, String>> list = PhoneUtils.getAllIpAddresses();
                StringBuilder sb = new StringBuilder();
                // A null or empty list skips the loop, and the ip field is then sent as an empty
                // string.
                if (list != null && list.size() > 0) {
                    for (Map<String, String> map : list) {
                        String ipStr = map.get("ip_address");
                        sb.append(ipStr).append("|");
                    }
                    // Drops the trailing separator left by the loop, so two addresses a and b turn
                    // "a|b|" into "a|b". This runs only after at least one append, so the builder
                    // is never empty here.
                    sb.deleteCharAt(sb.length() - 1);
                }

                JSONObject o = new JSONObject();
                o.put("mode", 1);
                o.put("ip", sb.toString());
                app.sendMessage(1211, o.toString());
            } catch (Exception e) {
                // A failure in the address lookup or the JSON building is only logged, and the
                // dialog still closes below.
                Log.e("DialogSwitchMode", "", e);
            }
        }
        dialog.finish();
    }
}
