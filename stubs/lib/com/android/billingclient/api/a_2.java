package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's BillingClient (the library is not served). It answers as a device
 * where nothing was paid: setup succeeds, the purchase query returns no purchases, a consume finds
 * no such item, each product asked for is listed, and a purchase flow buys nothing.
 * Only test code may add purchases to {@link #purchases} and {@link #payments}.
 */
public class a_2 {

    /** The purchases the query returns; empty unless a test adds some. */
    public static final List<Purchase> purchases = new ArrayList<>();
    /** What the buyer pays for in a purchase flow; empty, so nothing is bought, unless a test adds some. */
    public static final List<Purchase> payments = new ArrayList<>();

    public final Context context;
    /** The purchases-updated listener given by the builder; it gets each purchase flow's outcome. */
    public final k_2 listener;

    public a_2(Context context, k_2 listener) {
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

    /**
     * queryProductDetailsAsync (params: the list of m_2): each product asked for is listed under
     * its id and type; this store knows no titles or prices.
     */
    public void d(Object params, ProductDetailsResponseListener detailsListener) {
        List<i_2> details = new ArrayList<>();
        try {
            for (Object item : (List) params) {
                m_2 product = (m_2) item;
                details.add(new i_2(new JSONObject().put("productId", product.a).put("type", product.b)
                        .put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", "")).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        detailsListener.onProductDetailsResponse(new e(0, ""), details);
    }

    /**
     * launchBillingFlow (params: a c_2 whose j lists the b_2): the flow starts; then the listener
     * gets, on the main thread, the product's purchase among {@link #payments}, now owned, or
     * USER_CANCELED (1) when nothing was paid.
     */
    public e c(Activity activity, Object params) {
        String product = ((b_2) ((List) ((c_2) params).j).get(0)).a.c;
        Purchase bought = null;
        for (Purchase payment : payments) {
            if (payment.b().contains(product)) {
                bought = payment;
            }
        }
        if (bought != null) {
            payments.remove(bought);
            purchases.add(bought);
        }
        final Purchase paid = bought;
        new Handler(Looper.getMainLooper()).post(() -> listener.b(paid == null ? new e(1, "Nothing was bought") : new e(0, ""),
                paid == null ? null : Collections.singletonList(paid)));
        return new e(0, "");
    }
}
