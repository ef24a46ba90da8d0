package com.android.billingclient.api;

/** Stand-in for Play Billing's QueryProductDetailsParams.Product: a product id, b product type. */
public class m_2 {

    public final String a;
    public final String b;

    public m_2(l_2 builder) {
        if (builder.c == null) {
            throw new IllegalArgumentException("Product type must be provided.");
        }
        this.a = builder.b;
        this.b = builder.c;
    }
}
