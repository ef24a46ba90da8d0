/*
 * Runs one of two requests on the client in billingClient.i, with token as the only input. Kind 0
 * queries details for the single in-app product whose id is token, and answers through a
 * ComponentHolder with 8. Any other kind consumes the purchase identified by token, and answers
 * through a BillingCallback with 7.
 */
package billing;

import android.util.Log;

import com.android.billingclient.api.f_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.google.android.gms.internal.play_billing.t_2;

import java.util.ArrayList;
import java.util.HashSet;

import accessibility.AccessibilityProvider;
import callback.BillingCallback;
import component.ComponentHolder;

public final class PurchaseTask implements Runnable {
    public final int kind;
    public final com.android.billingclient.api.c_2 billingClient;
    public final String token;

    @SuppressWarnings("unchecked")
    public PurchaseTask(com.android.billingclient.api.c_2 star, String c, int sid) {
        kind = sid;
        billingClient = star;
        token = c;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ArrayList arrayList = new ArrayList();
                l_2 k = new l_2(0);
                // token is stored in k.b before the null check, but the check still throws before
                // anything is sent.
                String tmp = k.b = token;
                k.c = "inapp";
                if (tmp == null)
                    throw new IllegalArgumentException("Product id must be provided.");
                arrayList.add(new m_2(k));
                AccessibilityProvider builder = new AccessibilityProvider(10, false);
                if (arrayList.isEmpty()) {
                    throw new IllegalArgumentException("Product list cannot be empty.");
                }
                // Product types other than "play_pass_subs" must all match. With the one "inapp"
                // entry built here, the set holds a single type and the check passes.
                HashSet hashSet = new HashSet();
                int l = arrayList.size();
                for (int i = 0; i < l; i++) {
                    m_2 product = (m_2) arrayList.get(i);
                    if (!"play_pass_subs".equals(product.b)) {
                        hashSet.add(product.b);
                    }
                }
                if (hashSet.size() > 1) {
                    throw new IllegalArgumentException("All products should be of the same product type.");
                }
                if ((builder.payload = t_2.j(arrayList)) == null)
                    throw new IllegalArgumentException("Product list must be set to a non empty list.");
                Object params = builder.build();
                ((com.android.billingclient.api.a_2) billingClient.i).d(params, new ComponentHolder(this, 8));
                break;
            default:
                // The token itself is never logged, only "***", or null when there is no token.
                Log.i("BillingManager", "consumeAsync purchaseToken: " + (token == null ? null : "***"));
                if (token == null)
                    throw new IllegalArgumentException("Purchase token must be set");
                f_2 consumeParams = new f_2();
                consumeParams.b = token;
                ((com.android.billingclient.api.a_2) billingClient.i).a(consumeParams, new BillingCallback(this, 7));
        }
    }
}
