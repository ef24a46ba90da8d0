package androidx.emoji2.text;

import android.content.Context;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.k_2;

/**
 * Stand-in for Play Billing's BillingClient.Builder (under this lost name): a is the
 * pending-purchases setting, c the purchases-updated listener; a() builds the stand-in client.
 */
public class g_2 {

    public final Context context;
    public Object a;
    public k_2 c;

    public g_2(Context context) {
        this.context = context;
    }

    public a_2 a() {
        if (c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        return new a_2(context, c);
    }
}
