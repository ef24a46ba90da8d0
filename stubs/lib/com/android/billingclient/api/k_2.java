package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's PurchasesUpdatedListener: b receives a purchase flow's result and
 * the purchases it made (null when none).
 */
public interface k_2 {

    void b(e result, List purchases);
}
