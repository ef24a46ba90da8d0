package app.viewer.input;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;

import floatmenu.ActionHost;
import viewer.socket.ConnectionManager;

/**
 * Handles key events by mode. Modes 0 and 1 forward Enter and Backspace over the connection, and
 * any other mode handles Back locally. The target's type must match the mode.
 */
public final class KeyInputListener implements View.OnKeyListener {

    public final int mode;
    public final KeyEvent.Callback target;

    public KeyInputListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // The mode decides which cast is applied to target, so a mismatched target throws
        // ClassCastException.
        switch (mode) {
            case 0:
                RenderSurfaceActivity rsActivity = (RenderSurfaceActivity) target;

                Log.i(rsActivity.logTag, "keyCode " + keyCode +
                        ", getAction " + event.getAction());

                // 66 is KeyEvent.KEYCODE_ENTER. Enter is sent on release and the event is
                // consumed.
                if (keyCode == 66 && event.getAction() == KeyEvent.ACTION_UP) {
                    try {
                        ConnectionManager.getInstance(rsActivity.getApplicationContext())
                                .sendTextInput(2, "");
                    }
                    catch (Exception e) {
                        Log.e(rsActivity.logTag, "send INPUT_MODEL_ENTER", e);
                    }
                    return true;
                }
                else if (keyCode == 67 && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        ConnectionManager.getInstance(rsActivity.getApplicationContext())
                                .sendTextInput(3, "");
                    }
                    catch (Exception e) {
                        Log.e(rsActivity.logTag, "send INPUT_MODEL_BACKSPACE", e);
                    }
                }
                // Every other key falls through to default handling.
                return false;
            case 1:
                rsActivity = (RenderSurfaceActivity) target;

                if (keyCode == 66 && event.getAction() == KeyEvent.ACTION_UP) {
                    try {
                        ConnectionManager.getInstance(rsActivity.getApplicationContext())
                                .sendTextInput(2, "");
                    }
                    catch (Exception e) {
                        Log.e(rsActivity.logTag, "send INPUT_MODEL_ENTER", e);
                    }
                    return true;
                } else if (keyCode == 67 && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Unlike mode 0, whether backspace is sent depends on the local text field. A
                    // send failure is only logged.
                    try {
                        String text = rsActivity.textEdit.getText().toString();
                        // only forward backspace once the local field is empty
                        if (text == null || text.length() == 0) {
                            ConnectionManager.getInstance(rsActivity.getApplicationContext())
                                    .sendTextInput(3, "");
                        }
                    }
                    catch (Exception e) {
                        Log.e(rsActivity.logTag, "send INPUT_MODEL_BACKSPACE", e);
                    }
                }
                return false;
            default:
                // Only the Back press is consumed; its release and every other key pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((ActionHost) target).backHandler.handleBack();
                    return true;
                } else {
                    return false;
                }
        }
    }
}
