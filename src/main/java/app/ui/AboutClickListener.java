/*
 * Handles clicks on the about screen, with mode choosing the action. The actions are closing the
 * screen, starting an email to one of two addresses taken from string resources, or counting taps
 * toward a debug toggle. The tap count lives on the activity's mode and lastTime fields, so it
 * carries across clicks.
 */
package app.ui;

import app.config.RuntimeConfig;
import app.net.DispatchTask;
import app.net.MessageTask;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.APAboutActivity;
import com.lornevan.totalcontrol.root.MaApplication;

public final class AboutClickListener implements View.OnClickListener {
    public final int mode;
    public final APAboutActivity activity;

    public AboutClickListener(APAboutActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                APAboutActivity.sendEmail(activity, new String[]{activity.getString(R.string.text_cooperation_address)});
                break;
            case 2:
                APAboutActivity.sendEmail(activity, new String[]{activity.getString(R.string.text_email_address)});
                break;
            default:
                APAboutActivity aPAboutActivity = this.activity;
                // Three taps within a second toggle the debug flag.
                if (aPAboutActivity.mode == 0) {
                    aPAboutActivity.mode = 1;
                    aPAboutActivity.lastTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - aPAboutActivity.lastTime < 1000) {
                    aPAboutActivity.mode++;
                    if (aPAboutActivity.mode >= 3) {
                        // The count resets to 0 before the toggle, so the next tap starts a fresh
                        // run.
                        aPAboutActivity.mode = 0;
                        RuntimeConfig.debugEnabled = !RuntimeConfig.debugEnabled;
                        Log.i("APAboutActivity", "### Change DEBUG value: " + RuntimeConfig.debugEnabled);
                        final String text = "Change DEBUG value: " + RuntimeConfig.debugEnabled;
                        // The message task is posted to the main looper, while DispatchTask goes
                        // through MaApplication.runTask.
                        new Handler(Looper.getMainLooper()).post(
                                new MessageTask(aPAboutActivity, 21, text)
                        );
                        MaApplication.runTask(new DispatchTask(this, 23));
                    }
                } else {
                    aPAboutActivity.mode = 1;
                    aPAboutActivity.lastTime = System.currentTimeMillis();
                }
                break;
        }
    }
}
