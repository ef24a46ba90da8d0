/*
 * Shows one of three long toasts on behalf of a ScanResultTask, chosen by mode: 0 for
 * firewall_opened_tip, 1 for error_qr_code, any other value for wifi_disable_tip. ScanResultTask
 * posts it to the main looper.
 */
package app.capture;

import android.widget.Toast;

import com.lornevan.totalcontrol.R;

public final class FeedbackToastTask implements Runnable {
    public final ScanResultTask owner;
    public final int mode;

    public FeedbackToastTask(ScanResultTask scanTask, int mode2) {
        this.mode = mode2;
        this.owner = scanTask;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Toast.makeText(this.owner.activity.getApplicationContext(), this.owner.activity.getString(R.string.firewall_opened_tip), Toast.LENGTH_LONG).show();
                return;
            case 1:
                Toast.makeText(this.owner.activity.getApplicationContext(), this.owner.activity.getString(R.string.error_qr_code), Toast.LENGTH_LONG).show();
                return;
            default:
                Toast.makeText(this.owner.activity.getApplicationContext(), this.owner.activity.getString(R.string.wifi_disable_tip), Toast.LENGTH_LONG).show();
                return;
        }
    }

}
