package app.audio;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.e;

import app.billing2.BillingResponder;
import component.ComponentHolder;

/**
 * The billing-order recovery worker that MaApplication starts in the international build
 * ("ThreadHandleAbnormalOrder"): it connects to Play Billing, has BillingResponder query the
 * in-app purchases (it re-reports an unacknowledged one), and waits on sharedState until the
 * responder, or the report of the re-reported order, wakes it.
 */
public class RecoveryWorkerThread extends Thread implements BillingClientStateListener {

    public boolean stopped;
    /** byte[1]: the monitor the worker waits on; [0] is 1 while a query is out, 0 once it has finished. */
    public Object sharedState;
    /** The billing client. */
    public Object owner;
    /** The MaApplication. */
    public Object payload;

    public RecoveryWorkerThread() {
        setName("ThreadHandleAbnormalOrder");
    }

    @Override
    public void run() {
        byte[] state = (byte[]) sharedState;
        a_2 client = new a_2((Context) payload, null);
        owner = client;
        synchronized (state) {
            state[0] = 1;
        }
        client.f(this);
        synchronized (state) {
            while (state[0] != 0) {
                try {
                    state.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        Log.i("ThreadHandleAbnormalOrder", "abnormal orders handled.");
    }

    @Override
    public void onBillingSetupFinished(e result) {
        if (result.a == 0) {
            ((a_2) owner).e("inapp", new BillingResponder(new ComponentHolder(this, 9), 1));
        } else {
            Log.e("ThreadHandleAbnormalOrder", "billing setup: " + result.a + " " + result.c);
            wake();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        wake();
    }

    private void wake() {
        byte[] state = (byte[]) sharedState;
        synchronized (state) {
            state[0] = 0;
            state.notify();
        }
    }
}
