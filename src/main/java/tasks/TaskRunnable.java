package tasks;

import com.lornevan.uiautomator.bootstrap.Logger;

/** A task posted to the script engine's looper by "test:looper:post"; it logs that it ran. */
public final class TaskRunnable implements Runnable {
    public final int kind;

    public TaskRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        Logger.info("Looper task " + kind + " ran on " + Thread.currentThread().getName());
    }
}
