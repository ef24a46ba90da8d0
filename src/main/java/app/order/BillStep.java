package app.order;

import org.json.JSONException;
import org.json.JSONObject;

/** One step of a purchase, sent to the pay server as a log record. */
public class BillStep {

    public final long uid;
    public final String orderId;
    public final int status;
    public final String detail;
    public final int step;
    public final String text;

    public BillStep(long uid, String orderId, int status, String detail, int step, String text) {
        this.uid = uid;
        this.orderId = orderId;
        this.status = status;
        this.detail = detail;
        this.step = step;
        this.text = text;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("uid", uid).put("order_id", orderId).put("status", status)
                    .put("detail", detail).put("step", step).put("text", text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
