package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A second merged handler of the app, told apart by the kind number given with the owner. Each
 * kind casts the owner (field b) to its own type and calls into it.
 */
public final class f_2 extends Handler {
    public final int a;
    public final Object b;

    public f_2(Object owner, Looper looper, int kind) {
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
