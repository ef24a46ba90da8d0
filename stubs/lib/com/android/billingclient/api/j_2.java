package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's PurchasesResponseListener: b receives the result and the purchases.
 */
public interface j_2 {

    void b(e result, List list);
}
