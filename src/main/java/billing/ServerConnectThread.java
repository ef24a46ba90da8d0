/*
 * Sends an order's form parameters to the server on a daemon thread and reports the reply to the
 * ActivityBill held in activity. run posts params to url at most twice and records step 28 with
 * the request and the reply. It then rebuilds the order from params and clears or records the
 * order's failure entries in the app, depending on the reply's status. A missing reply, unparsable
 * JSON or a status other than 0 and -49 leaves the order recorded under KEY_SERVER_FAILURE_ORDER.
 */
package billing;

import android.util.Log;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.googlebill.ui.ActivityBill;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import listener.OrderListener;
import app.order.AbnormalOrder;
import app.order.BillStep;

public final class ServerConnectThread extends Thread {
    /**
     * Must be set before start for the reply to be reported. run reads it once after the post, and
     * when it is null run only logs its exit.
     */
    public OrderListener activity;

    public final String url;
    public final String params;

    public static final ReentrantLock CONNECT_LOCK = new ReentrantLock();

    /** The pay server's notify address for the order: the test server when its env is 1. */
    public static String notifyUrl(AbnormalOrder order) {
        return "https://" + RuntimeConfig.host(order.category == 1 ? "test-pay.vendor.example" : "pay.vendor.example")
                + "/?c=pay.GooglePayUnit&t=notify&language=zh";
    }

    public ServerConnectThread(String url_2, String nvps_2) {
        url = url_2;
        params = nvps_2;
        // As a daemon, this thread does not keep the process alive while a post is still running.
        setDaemon(true);
    }

    @Override
    public final void run() {
        String response = null;
        // up to two attempts, stopping early when interrupted
        for (int i = 2; i > 0; i--)
        {
            try {
                // A successful post ends the loop. After two failures, response stays null.
                response = DeviceUtil.postForm(url, params);
                break;
            } catch (Exception ex) {
                Log.e("ThreadConnectTCGServer", "httpsPost:", ex);
                // An interrupt ends the retries at once instead of using the second attempt.
                if (ex instanceof InterruptedException)
                    break;
            }
        }
        OrderListener listener = activity;
        report:
        if (listener != null) {
            ActivityBill bill = (ActivityBill) listener;
            try {
                if (RuntimeConfig.debugEnabled) {
                    Log.i("ActivityBill", "parameter---> " + params);
                    Log.i("ActivityBill", "client Response---> " + response);
                }

                try {
                    StepSendThread.enqueue(new BillStep(bill.purchaseInfo.id, bill.purchaseInfo.serial, 2, "addOrderResult" + "(" + params + "): " + response, 28, bill.getString(R.string.step_28)));
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
                // The order is rebuilt from params, so its key, title and currency are the ones
                // that were sent.
                AbnormalOrder order = new AbnormalOrder(params);
                String productName = order.productTitle;
                String key = order.type;
                if (response != null) {
                    JSONObject jSONObject = null;
                    try {
                        jSONObject = new JSONObject(response);
                    } catch (JSONException e) {
                        bill.app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", order);
                        Log.e("ActivityBill", "addOrderResult:", e);
                        bill.showError("addOrderResult: " + e.getMessage());
                        // The labelled break skips the rest of the handling, because the
                        // unparsable reply has already been recorded as a failure.
                        break report;
                    }
                    int status = jSONObject.getInt("status");
                    // Status 0 means accepted and -49 means a duplicate. Both remove the client
                    // order, its failure entry and the shared server-failure entry.
                    if (status == 0) {
                        bill.app.removeClientOrder(key);
                        bill.app.removeFailureOrder(key);
                        bill.app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");

                        bill.showStatus(order.orderId + " " + bill.getString(R.string.purchase_successful));
                    } else if (status == -49) {
                        bill.app.removeClientOrder(key);
                        bill.app.removeFailureOrder(key);
                        bill.app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");
                        bill.showStatus("duplicate data: " + order.currency);
                    } else {
                        order.state = 2;
                        order.serverStatus = jSONObject.getInt("status");
                        order.serverMessage = jSONObject.getString("message");
                        bill.app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", order);

                        bill.showError(bill.getString(R.string.Failed_to_enter_database_2, jSONObject.getInt("status"), productName));

                        bill.sendErrorMessage(order, -12, bill.getString(R.string.Failed_to_enter_database_2, jSONObject.getInt("status"), productName));
                    }
                } else {
                    order.state = 2;
                    // -1001 marks an order that got no reply after both attempts; its message is
                    // left empty.
                    order.serverStatus = -1001;
                    order.serverMessage = "";
                    bill.app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", order);
                    bill.showError(bill.getString(R.string.Failed_to_enter_database));

                    bill.sendErrorMessage(order, -12, bill.getString(R.string.Failed_to_enter_database));
                }
            } catch (Exception e) {
                // A reply without a status or message key throws JSONException, which ends up here
                // and is shown as an error.
                Log.e("ActivityBill", "addOrderResult:", e);
                bill.showError("addOrderResult: " + e.getMessage());
            }
        }

        Log.i("ThreadConnectTCGServer", "exit");
    }
}
