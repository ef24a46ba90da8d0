/*
 * Keeps the camera refocusing in a loop while its focus mode is auto or macro. Each completed
 * focus reaches onAutoFocus, which queues an AsyncFocusTask on the shared thread pool.
 * startAutoFocus clears the task reference and issues the next focus request; if that request
 * throws, it queues the task again. The focusing, stopped and autoFocusTask fields are shared by
 * these synchronized methods. stop ends the loop for good, since nothing here sets stopped back to
 * false.
 */
package app.capture;

import android.hardware.Camera;
import android.os.AsyncTask;

import app.task.AsyncFocusTask;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class AutoFocusManager implements Camera.AutoFocusCallback {
    public static final ArrayList FOCUS_MODES = new ArrayList(2);
    public final Camera camera;
    public AsyncFocusTask autoFocusTask;
    public boolean focusing;
    public boolean stopped;
    public final boolean supported;

    static {
        FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_AUTO);
        FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_MACRO);
    }

    public AutoFocusManager(Camera camera2) {
        this.camera = camera2;
        String currentFocusMode = camera2.getParameters().getFocusMode();
        // When the mode is neither auto nor macro, startAutoFocus and stop leave the camera alone.
        this.supported = FOCUS_MODES.contains(currentFocusMode);
        startAutoFocus();
    }

    public final synchronized void startAutoFocusTask() {
        // Prevents a second task from being queued while one is pending, and prevents any task
        // after stop.
        if (!stopped && autoFocusTask == null) {
            AsyncFocusTask newTask = new AsyncFocusTask(this, 1);
            try {
                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Assigned only after a successful submit, so a rejected task leaves the field
                // null and a later call can try again.
                this.autoFocusTask = newTask;
            } catch (RejectedExecutionException ree) {
            }
        }
    }

    public final synchronized void cancelAutoFocusTask() {
        if (autoFocusTask != null) {
            AsyncTask.Status status = autoFocusTask.getStatus();
            if (status != AsyncTask.Status.FINISHED) {
                autoFocusTask.cancel(true);
            }
            // Cleared even for a finished task, so startAutoFocusTask can queue a new one.
            autoFocusTask = null;
        }
    }

    public final synchronized void startAutoFocus() {
        if (supported) {
            // Drops the reference to the task that led here, so the next onAutoFocus can queue a
            // fresh one.
            autoFocusTask = null;
            if (!stopped) {
                if (!focusing) {
                    try {
                        camera.autoFocus(this);
                        // Set only if autoFocus did not throw; it blocks overlapping requests
                        // until onAutoFocus clears it.
                        focusing = true;
                    } catch (RuntimeException e) {
                        startAutoFocusTask();
                    }
                }
            }
        }
    }

    public final synchronized void stop() {
        this.stopped = true;
        if (this.supported) {
            cancelAutoFocusTask();
            try {
                this.camera.cancelAutoFocus();
            } catch (RuntimeException e) {
            }
        }
    }

    @Override
    public final synchronized void onAutoFocus(boolean success, Camera camera) {
        this.focusing = false;
        startAutoFocusTask();
    }
}
