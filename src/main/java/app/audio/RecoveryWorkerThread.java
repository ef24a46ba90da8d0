package app.audio;

import android.util.Log;

/**
 * The billing-order recovery worker that MaApplication starts in the international build
 * ("ThreadHandleAbnormalOrder"): it connects to Play Billing, has app.billing2.BillingResponder
 * query the purchases (re-reporting an unacknowledged one), and waits on sharedState until the
 * responder wakes it.
 */
public class RecoveryWorkerThread extends Thread {

    public boolean stopped;
    /** byte[1]: the monitor the worker waits on; [0] is set to 0 when a query has finished. */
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
        // The query is handed to BillingResponder, which joins the build with the purchase part
        // (issue 12); until then the recovery does not run.
        Log.e("ThreadHandleAbnormalOrder", "billing recovery not run: BillingResponder is not in the build (issue 12)");
    }
}
