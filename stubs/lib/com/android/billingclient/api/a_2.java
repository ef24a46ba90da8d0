package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's BillingClient (the library is not served). It answers as a device
 * where nothing was paid: setup succeeds, the purchase query returns no purchases, a consume finds
 * no such item, product details are empty, and a purchase flow starts but never completes.
 * Only test code may add purchases to {@link #purchases}.
 */
public class a_2 {

    /** The purchases the query returns; empty unless a test adds some. */
    public static final List<Purchase> purchases = new ArrayList<>();

    public final Context context;
    /** The purchases-updated listener given by the builder; the stand-in never calls it. */
    public final Object listener;

    public a_2(Context context, Object listener) {
        this.context = context;
        this.listener = listener;
    }

    /** startConnection. */
    public void f(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new e(0, ""));
    }

    /** queryPurchasesAsync. */
    public void e(Object params, j_2 responseListener) {
        responseListener.b(new e(0, ""), new ArrayList<>(purchases));
    }

    /** consumeAsync: only a purchase among {@link #purchases} can be consumed. */
    public void a(f_2 params, ConsumeResponseListener consumeListener) {
        for (Purchase purchase : purchases) {
            if (purchase.e().equals(params.b)) {
                purchases.remove(purchase);
                consumeListener.onConsumeResponse(new e(0, ""), params.b);
                return;
            }
        }
        consumeListener.onConsumeResponse(new e(8, "Item not owned"), params.b);
    }

    /** queryProductDetailsAsync. */
    public void d(Object params, ProductDetailsResponseListener detailsListener) {
        detailsListener.onProductDetailsResponse(new e(0, ""), new ArrayList<>());
    }

    /** launchBillingFlow: the flow is accepted and never completes. */
    public e c(Activity activity, Object params) {
        return new e(0, "");
    }
}
