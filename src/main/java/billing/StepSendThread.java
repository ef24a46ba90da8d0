/*
 * Sends billing steps to the server's step log, one at a time, from a single background worker.
 * enqueue runs under LOCK and starts a new worker with a fresh 50-slot queue whenever none is
 * alive, then hands it the step. run takes steps in order and posts each one until it is
 * interrupted.
 */
package billing;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.order.BillStep;

public final class StepSendThread extends Thread {
    /** Where the steps go: the pay server's step log. */
    public static final String STEP_URL = "https://" + RuntimeConfig.host("pay.vendor.example") + "/?c=pay.GooglePayUnit&t=step&language=zh";

    public static StepSendThread instance;

    public ArrayBlockingQueue queue;

    public static final byte[] LOCK = {0};

    public static void enqueue(BillStep step) {
        synchronized (LOCK) {
            // restart the worker when it is missing or no longer running
            if (instance == null || instance.isInterrupted() || !instance.isAlive()) {
                instance = new StepSendThread();
                // The queue is set before start, so the new thread never sees it null.
                instance.queue = new ArrayBlockingQueue(50);
                try {
                    instance.start();
                } catch (Exception ex) {
                    Log.e("ThreadSendStep", "start:", ex);
                }
            }
            try {
                // offer does not block. When 50 steps are already waiting it returns false and
                // this step is dropped.
                instance.queue.offer(step);
            } catch (Exception e) {
                Log.e("ThreadSendStep", "add queue:", e);
            }
        }
    }

    @Override
    public final void run() {
        BillStep tmp = null;
        while (queue != null) {
            try {
                tmp = (BillStep) queue.take();
                // Sent once; a step the server does not take is logged and dropped.
                DeviceUtil.postForm(STEP_URL, tmp.toString());
            } catch (Exception ex) {
                Log.e("ThreadSendStep", "", ex);
                // An interrupt ends the worker, and the next enqueue starts a new one.
                if (ex instanceof InterruptedException)
                    break;
            }
        }

        Log.i("ThreadSendStep", "exit");
    }
}
