package com.android.billingclient.api;

/** Stand-in for Play Billing's BillingFlowParams.ProductDetailsParams: a is the product. */
public class b_2 {

    public final i_2 a;

    public b_2(i_2 productDetails) {
        this.a = productDetails;
    }

    @Override
    public String toString() {
        return String.valueOf(a);
    }
}
