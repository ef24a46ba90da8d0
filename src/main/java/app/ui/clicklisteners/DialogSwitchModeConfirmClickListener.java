/*
 * Handles a click in the switch-mode confirmation dialog. It collects the device's IP addresses,
 * joins them with '|', and sends them with this listener's own mode as a JSON message with code
 * 1211. It then closes the dialog.
 */
package app.ui.clicklisteners;

import android.util.Log;
import android.view.View;

import com.lornevan.totalcontrol.activity.dialog.DialogSwitchModeConfirm;

import app.device.PhoneUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public final class DialogSwitchModeConfirmClickListener implements View.OnClickListener {
    private final DialogSwitchModeConfirm dialog;

    private final int mode;

    public DialogSwitchModeConfirmClickListener(final DialogSwitchModeConfirm dialog, final int mode) {
        this.dialog = dialog;

        this.mode = mode;
    }

    @Override
    public void onClick(final View v) {
        final DialogSwitchModeConfirm this_ = this.dialog;

        try {
            ArrayList<Map<String, String>> list = PhoneUtils.getAllIpAddresses();
            StringBuilder sb = new StringBuilder();
            // With no addresses the builder stays empty and the ip field is sent as "".
            if (list != null && list.size() > 0) {
                for (Map<String, String> map : list) {
                    String ipStr = map.get("ip_address");
                    sb.append(ipStr).append("|");
                }
                // Removes the trailing '|', so addresses a and b become "a|b" rather than "a|b|".
                sb.deleteCharAt(sb.length() - 1);
            }
            JSONObject object = new JSONObject();
            object.put("mode", this.mode);
            object.put("ip", sb.toString());
            this_.app.sendMessage(1211, object.toString());
        } catch (Exception e) {
            Log.e("DialogSwitchModeConfirm", "", e);
        }
        // Runs even when gathering or sending threw, because the catch only logs.
        this_.finish();
    }
}
