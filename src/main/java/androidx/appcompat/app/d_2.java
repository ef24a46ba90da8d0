package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The app's merged handler: one class for many owners, told apart by the kind number given with
 * the owner. Each kind casts the owner (field b) to its own type and calls into it.
 * Add a kind here only once its owner's class compiles.
 */
public final class d_2 extends Handler {
    public final int a;
    public final Object b;

    public d_2(Object owner, Looper looper, int kind) {
        super(looper);
        this.a = kind;
        this.b = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (a) {
            default:
                break;
        }
    }
}
