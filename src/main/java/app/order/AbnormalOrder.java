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

    public AbnormalOrder(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        id = o.optLong("id");
        productKey = o.optString("productKey");
        serial = o.optString("serial");
        detail = o.optString("detail");
        extra = o.optString("extra");
        code = o.optInt("code");
        message = o.optString("message");
        orderId = o.optString("orderId");
        type = o.optString("type");
        purchaseTime = o.optLong("purchaseTime");
        purchaseToken = o.optString("purchaseToken");
        category = o.optInt("category");
        productTitle = o.optString("productTitle");
        currency = o.optString("currency");
        state = o.optInt("state");
        environment = o.optString("environment");
        uid = o.optString("uid");
        errorCode = o.optInt("errorCode");
        errorMessage = o.optString("errorMessage");
        serverStatus = o.optInt("serverStatus");
        serverMessage = o.optString("serverMessage");
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id).put("productKey", productKey).put("serial", serial).put("detail", detail)
                    .put("extra", extra).put("code", code).put("message", message).put("orderId", orderId)
                    .put("type", type).put("purchaseTime", purchaseTime).put("purchaseToken", purchaseToken)
                    .put("category", category).put("productTitle", productTitle).put("currency", currency)
                    .put("state", state).put("environment", environment).put("uid", uid)
                    .put("errorCode", errorCode).put("errorMessage", errorMessage)
                    .put("serverStatus", serverStatus).put("serverMessage", serverMessage);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
