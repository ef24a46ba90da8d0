package app.net;

import android.content.Intent;
import android.widget.Toast;

import app.callbacks.MobileStateChecker;
import app.callbacks.UsbCommandHandler;
import app.config.RuntimeConfig;
import app.device.PhoneUtils;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.ap.activity.FunctionIntroduceActivity;
import com.lornevan.totalcontrol.activity.dialog.InputMethodDialog;

import viewer.socket.ControlSocketServer;
import viewer.socket.ScreenDataSocketServer;

/**
 * A step posted to the main looper; kind selects it and target is its owner. Kind 20 tells the
 * user a snapshot failed (target UsbCommandHandler); kind 22 shows the change-input-method dialog
 * (target MobileStateChecker).
 */
public final class DispatchTask implements Runnable {
    public final Object target;
    public final int kind;

    public DispatchTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 24: {
                // The intro screen's 3 s timer: on to the main screen, and the intro closes.
                FunctionIntroduceActivity activity = (FunctionIntroduceActivity) target;
                Intent intent = new Intent(activity.getApplicationContext(), ContainerActivityGroup.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
            case 20: {
                UsbCommandHandler handler = (UsbCommandHandler) target;
                Toast.makeText(handler.usbService, handler.usbService.getString(R.string.text_snapshot_failed), Toast.LENGTH_SHORT).show();
                break;
            }
            case 22:
                InputMethodDialog.startDialog(((MobileStateChecker) target).service.getApplicationContext());
                break;
            case 16:
                // The PC control link closed (app.net.MessageTask 15): offer the input method switch.
                InputMethodDialog.startDialog(((app.comm.ControlSocket) target).context);
                break;
            case 21: {
                // TaskThread kind 3 could not bind its UDP port (EACCES).
                android.content.Context context = (android.content.Context) ((app.comm.TaskThread) target).target;
                Toast.makeText(context, context.getString(R.string.text_system_error), Toast.LENGTH_LONG).show();
                break;
            }
            case 29: {
                // A viewer server (ControlSocketServer or ScreenDataSocketServer) could not bind its
                // port (Permission denied).
                android.content.Context context = target instanceof ControlSocketServer
                        ? ((ControlSocketServer) target).context : ((ScreenDataSocketServer) target).context;
                Toast.makeText(context, context.getString(R.string.text_system_error), Toast.LENGTH_LONG).show();
                break;
            }
            case 23:
                // The about screen's debug toggle (on the executor): kept in the agent's ma.conf.
                PhoneUtils.saveProperty("APAboutActivity", RuntimeConfig.confPath, "DEBUG",
                        String.valueOf(RuntimeConfig.debugEnabled));
                break;
        }
    }
}
