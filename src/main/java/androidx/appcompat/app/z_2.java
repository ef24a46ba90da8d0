package androidx.appcompat.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The app's merged broadcast receiver: one class for many owners, told apart by the kind number
 * given with the owner. Each kind casts the owner to its own type and calls into it.
 * Add a kind here only once its owner's class compiles.
 */
public final class z_2 extends BroadcastReceiver {
    public final int a;
    public final Object b;

    public z_2(Object owner, int kind) {
        this.a = kind;
        this.b = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("z_2", "kind " + a + " receives " + action);
        switch (a) {
            // Screens that only close themselves on their actions: ConnectRequestDialog (4),
            // ActivityEmptyForSkip (5), BaseActivity (6), FunctionIntroduceActivity (9),
            // LocationActivity (10), RespondFinishActivity (12).
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 12:
                ((Activity) b).finish();
                break;
            default:
                break;
        }
    }
}
