package com.android.billingclient.api;

/** Stand-in for Play Billing's QueryProductDetailsParams.Product.Builder: b product id, c product type. */
public class l_2 {

    public String b;
    public String c;

    public l_2(int unused) {
    }
}
