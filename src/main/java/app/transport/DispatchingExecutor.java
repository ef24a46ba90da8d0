package app.transport;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class DispatchingExecutor implements Executor {
  public final Object target;
    public final int mode;
  public DispatchingExecutor(Object target, int mode) {
        this.mode = mode;
    this.target = target;
  }

  /**
   * Posts every task to a Handler on the main looper (mode 2).
   */
  public DispatchingExecutor() {
    mode = 2;
    Handler handler = new Handler(Looper.getMainLooper());
    Looper.getMainLooper();
    target = handler;
  }

  @Override
  public final void execute(Runnable runnable) {
    // target must match mode: an Executor for 0, a Handler for any other mode. A mismatch
    // throws ClassCastException.
    switch (mode) {
		 case 0:
		      ((Executor) target).execute(new SafeRunnable(runnable, 0));
      break;
	  	  case 1:
		      Handler handler = (Handler) target;
    runnable.getClass();
    // Handler.post returns false when its looper is quitting. That case is reported as a rejection
    // instead of being dropped silently.
    if (!handler.post(runnable)) {
      throw new RejectedExecutionException(handler + " is shutting down");
    }
		      break;
	  	  default:
		      ((Handler) target).post(runnable);
    
	}
  }
}
