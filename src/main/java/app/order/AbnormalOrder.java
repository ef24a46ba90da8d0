package app.order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase order kept until the pay server has it: saved in prefs under its product id
 * (type) and sent as JSON; toString gives that JSON and the String constructor reads it back.
 */
public class AbnormalOrder {

    public long id;
    public String productKey;
    public String serial;
    public String detail;
    public String extra;
    public int code;
    public String message;
    public String orderId;
    /** The product id (sku); the key the order is saved under. */
    public String type;
    public long purchaseTime;
    public String purchaseToken;
    public int category;
    public String productTitle;
    public String currency;
    public int state;
    public String environment;
    public String uid;
    public int errorCode;
    public String errorMessage;
    public int serverStatus;
    public String serverMessage;

    public AbnormalOrder(long id, String productKey, String serial, String detail, String extra, int code,
            String message, String orderId, String type, long purchaseTime, String purchaseToken, int category,
            String productTitle, String currency, int state, String environment, String uid) {
        this.id = id;
        this.productKey = productKey;
        this.serial = serial;
        this.detail = detail;
        this.extra = extra;
        this.code = code;
        this.message = message;
        this.orderId = orderId;
        this.type = type;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.category = category;
        this.productTitle = productTitle;
        this.currency = currency;
        this.state = state;
        this.environment = environment;
        this.uid = uid;
    }

    /** Reads the order JSON the PC sends and the records keep (keys below). */
    public AbnormalOrder(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        id = o.optLong("uid");
        productKey = o.optString("product_id");
        serial = o.optString("order_id");
        detail = o.optString("sert_key");
        extra = o.optString("time");
        code = o.optInt("google_purchase_state");
        message = o.optString("google_purchase_message");
        orderId = o.optString("google_order_id");
        // The Play product id; for the PC's own order it is the order's product id.
        type = o.optString("google_product_id", productKey);
        purchaseTime = o.optLong("google_purchase_time");
        purchaseToken = o.optString("google_purchase_token");
        category = o.optInt("env");
        productTitle = o.optString("google_product_title");
        currency = o.optString("google_product_price");
        state = o.optInt("abnormal_order_type");
        environment = o.optString("google_product_name");
        uid = o.optString("google_product_description");
        errorCode = o.optInt("error_code");
        errorMessage = o.optString("error_message");
        serverStatus = o.optInt("abnormal_order_status");
        serverMessage = o.optString("abnormal_order_message");
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("uid", id).put("product_id", productKey).put("order_id", serial).put("sert_key", detail)
                    .put("time", extra).put("google_purchase_state", code).put("google_purchase_message", message)
                    .put("google_order_id", orderId).put("google_product_id", type)
                    .put("google_purchase_time", purchaseTime).put("google_purchase_token", purchaseToken)
                    .put("env", category).put("google_product_title", productTitle)
                    .put("google_product_price", currency).put("abnormal_order_type", state)
                    .put("google_product_name", environment).put("google_product_description", uid)
                    .put("error_code", errorCode).put("error_message", errorMessage)
                    .put("abnormal_order_status", serverStatus).put("abnormal_order_message", serverMessage);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
