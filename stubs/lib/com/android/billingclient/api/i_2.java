package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's ProductDetails, read from its JSON: b the JSON, c product id,
 * d type, e title, f name, g description; a() the one-time offer (its a is the formatted price).
 */
public class i_2 {

    /** Stand-in for ProductDetails.OneTimePurchaseOfferDetails: a is the formatted price. */
    public static class Offer {
        public final String a;

        Offer(String formattedPrice) {
            this.a = formattedPrice;
        }
    }

    public final JSONObject b;
    public final String c;
    public final String d;
    public final String e;
    public final String f;
    public final String g;

    public i_2(String json) throws JSONException {
        b = new JSONObject(json);
        c = b.optString("productId");
        d = b.optString("type");
        e = b.optString("title");
        f = b.optString("name");
        g = b.optString("description");
    }

    public Offer a() {
        JSONObject offer = b.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new Offer(offer.optString("formattedPrice"));
    }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + b + "'}";
    }
}
