/*
 * Starts an in-app query on the client held in billingClient.i. Both kinds build the same
 * AccessibilityProvider(11, false) request with payload "inapp" and pass it to e. They differ only
 * in the callback given this task: a BillingCallback with 6 for kind 0, and a BillingResponder
 * with 2 otherwise.
 */
package billing;

import accessibility.AccessibilityProvider;
import callback.BillingCallback;
import app.billing2.BillingResponder;

public final class InappQueryTask implements Runnable {
    public final int kind;
    public final com.android.billingclient.api.c_2 billingClient;

    public InappQueryTask(com.android.billingclient.api.c_2 star, int sid) {
        kind = sid;
        billingClient = star;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    com.android.billingclient.api.a_2 client = (com.android.billingclient.api.a_2) billingClient.i;
                    AccessibilityProvider builder = new AccessibilityProvider(11, false);
                    builder.payload = "inapp";
                    client.e(builder.build(), new BillingCallback(this, 6));
                    return;
                }
            default:
                {
                    com.android.billingclient.api.a_2 client = (com.android.billingclient.api.a_2) billingClient.i;
                    AccessibilityProvider builder = new AccessibilityProvider(11, false);
                    builder.payload = "inapp";
                    client.e(builder.build(), new BillingResponder(this, 2));
                    return;
                }
        }
    }
}
