/*
 * Wraps a task for an executor. Mode 0 logs and swallows any Exception the task throws, while
 * other modes set the thread priority to 10 first and let failures propagate.
 */
package app.transport;

import android.os.Process;

public final class SafeRunnable implements Runnable {
  public final int mode;
  public final Runnable task;

  public SafeRunnable(Runnable runnable, int mode) {
    this.mode = mode; // Setze den Modus
	
    this.task = runnable;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        try {
          task.run();
        } catch (Exception e) {
          com.bumptech.glide.d_2.h("Executor", "Background execution failure.", e);
        }
        return;
      default:
        Process.setThreadPriority(10);
        task.run();
        return;
    }
  }
}
