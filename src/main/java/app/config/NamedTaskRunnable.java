package app.config;

import android.util.Log;

import com.lornevan.totalcontrol.root.MaApplication;

/**
 * Executes a command off the calling thread.
 */
public final class NamedTaskRunnable implements Runnable {

    public final int opType;
    public final long argValue;
    public final String taskName;
    public final boolean enabled;

    public NamedTaskRunnable(int opType, long argValue, String taskName, boolean enabled) {
        this.opType = opType;
        this.argValue = argValue;
        this.taskName = taskName;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        try {
            // The first argument is always 3; exceptions are logged with taskName and not
            // rethrown, so the calling thread keeps running.
            MaApplication.executeCommand(3, opType, enabled, argValue, taskName);
        } catch (Exception e) {
            Log.e("MaApplication","execute '" + taskName + "':", e);
        }
    }
}
