/*
 * Handles the buttons of the connection-error screen. Mode 0 opens the lock_ma_url string as a URL
 * in a viewer app, and any other mode returns to ContainerActivityGroup and closes the error
 * screen.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.ap.activity.TCPConnectionErrorActivity;

public final class ErrorPageClickListener implements View.OnClickListener {
    public final TCPConnectionErrorActivity activity;
    public final int mode;

    public ErrorPageClickListener(TCPConnectionErrorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                Context context = activity;
                // There is no check for a handler, so if no app can view this URL, startActivity
                // throws ActivityNotFoundException.
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(context.getString(R.string.lock_ma_url))));
                return;
            default:
                TCPConnectionErrorActivity pCConnectionErrorActivity = activity;
                Intent intent = new Intent(pCConnectionErrorActivity.getApplicationContext(), ContainerActivityGroup.class);
                intent.setFlags(131072);
                pCConnectionErrorActivity.startActivity(intent);
                // finish runs after startActivity, so the error screen closes once the container
                // has been launched with flag 131072.
                pCConnectionErrorActivity.finish();
                return;
        }
    }
}
