package billing;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

import order.BillStep;

public final class StepSendThread extends Thread {
    public static StepSendThread instance;

    public ArrayBlockingQueue queue;

    /**
     * LOCK serialises thread replacement, so concurrent callers cannot start two workers.
     */
    public static final byte[] LOCK = {0};

    public static void enqueue(BillStep step) {
        synchronized (LOCK) {
            // restart the worker when it is missing or no longer running
            if (instance == null || instance.isInterrupted() || !instance.isAlive()) {
                instance = new StepSendThread();
                // Capacity is 50. offer drops the step without blocking when the queue is full.
                instance.queue = new ArrayBlockingQueue(50);
                try {
                    instance.start();
                } catch (Exception ex) {
                    Log.e("ThreadSendStep", "start:", ex);
                }
            }
            try {
                instance.queue.offer(step);
            } catch (Exception e) {
                Log.e("ThreadSendStep", "add queue:", e);
            }
        }
    }

    @Override
    public final void run() {
        BillStep tmp = null;
        // Only an interruption ends the loop. After that, the next enqueue starts a fresh thread
        // with a fresh queue.
        while (queue != null) {
            try {
                tmp = (BillStep) queue.take();
            } catch (Exception ex) {
                Log.e("ThreadSendStep", "", ex);
                if (ex instanceof InterruptedException)
                    break;
            }
        }

        Log.i("ThreadSendStep", "exit");
    }
}
