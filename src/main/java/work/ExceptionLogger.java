package work;

import android.util.Log;

/** Logs an exception a queued task threw. */
public final class ExceptionLogger {
    private ExceptionLogger() {
    }

    public static void handle(Object context, Throwable error) {
        Log.e("ExceptionLogger", String.valueOf(context), error);
    }
}
