package tasks;

import android.content.Intent;
import android.util.Log;

import com.lornevan.totalcontrol.USBService;

/**
 * Runs a USBService step on the thread it is posted to. Kind 17 starts the activity of intent.
 */
public final class ServiceRunnable implements Runnable {
    public final USBService service;
    public final int kind;
    public final Intent intent;

    public ServiceRunnable(USBService service, int kind, Intent intent) {
        this.service = service;
        this.kind = kind;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (kind == 17) {
            try {
                // A service has no task of its own, so the activity needs a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent);
            } catch (Exception e) {
                Log.e("USBService", "start activity " + intent + ":", e);
            }
        }
    }
}
