package dialogstate;

import android.app.Activity;
import android.os.Handler;

/** The download dialog's shared state, cleared when the dialog is destroyed. */
public class DownloadDialogState {
    public static int state;
    public static Activity activity;
    public static Handler handler;
}
