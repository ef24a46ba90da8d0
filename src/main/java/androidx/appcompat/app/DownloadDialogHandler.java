package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The download dialog's handler, told apart by the kind number given with the owner (9, from
 * DialogDownloadApp); no message of it is handled.
 */
public final class DownloadDialogHandler extends Handler {
    public final int kind;
    public final Object owner;

    public DownloadDialogHandler(Object owner, Looper looper, int kind) {
        super(looper);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (kind) {
            default:
                break;
        }
    }
}
