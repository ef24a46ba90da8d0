package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's ConsumeParams: b is the purchase token.
 */
public class f_2 {

    public String b;
}
