package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingResult (the Play Billing library is not served): a is the
 * response code (0 OK, 1 USER_CANCELED, 3 BILLING_UNAVAILABLE, 8 ITEM_NOT_OWNED, ...), c the
 * debug message.
 */
public class e {

    public final int a;
    public final String c;

    public e(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.c = debugMessage;
    }
}
