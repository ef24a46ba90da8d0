/*
 * Runs one of two jobs on whatever thread executes it, chosen by kind. Kind 1 posts an abnormal
 * order to the server's notify URL. On status 0 or -49 it clears the order's client and failure
 * records from the application, and for 0 only it posts a success message to the main looper. On
 * any other status, or no response, it stores the order as a server failure, then clears byte 0 of
 * a shared byte-array lock and notifies one waiter. Kind 5 probes the pay server up to twice,
 * reports reachability as message 3 to the bill activity's handler and enqueues a step record.
 */
package app.ui.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;


import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.googlebill.ui.ActivityBill;
import com.lornevan.totalcontrol.root.MaApplication;


import org.json.JSONObject;

import app.audio.RecoveryWorkerThread;
import component.ComponentHolder;
import app.device.DeviceUtil;
import app.order.AbnormalOrder;
import app.order.BillStep;
import app.billing2.BillingResponder;
import app.config.RuntimeConfig;
import billing.ServerConnectThread;
import billing.StepSendThread;

/** Runnable that performs one of several unrelated tasks, selected by {@code kind}. */
public final class DispatchTask implements Runnable {
    /**
     * kind picks the branch in run(). target must be the type that branch casts to, or a
     * ClassCastException is thrown: 1 junit.framework.e, 5 ActivityBill (other kinds: see
     * LibraryDispatchTask).
     */
    public final Object target;
    public final int kind;

    /**
     * Stores both values without checking them, so a mismatched target only fails when run() casts
     * it.
     */
    public DispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Only kinds 1 and 5 do work; every other value returns at once.
        switch (this.kind) {
            case 1:
                try {
                    junit.framework.e paymentWrapper = (junit.framework.e) target;
                    AbnormalOrder order = (AbnormalOrder) paymentWrapper.i;
                    // Code and message are set before order.toString() builds the form body, so
                    // any use of them there sees these values.
                    order.code = 0;
                    order.message = "success";
                    // postForm may return null, which is handled below as status -1001. If it
                    // throws instead, control jumps to the catch and no failure record is stored.
                    String json = DeviceUtil.postForm(ServerConnectThread.notifyUrl(order), order.toString());
                    if (json != null) {
                        Log.i("ThreadHandleAbnormalOrder", "server response: " + json);
                        JSONObject jsonObject = new JSONObject(json);
                        // Status 0 and -49 both count as accepted. For example, -49 clears the
                        // stored records like 0 does but posts no success message. Any other
                        // value, say 7, takes the else branch and is recorded as a failure with
                        // serverStatus 7.
                        if ((jsonObject.getInt("status") == 0) || (jsonObject.getInt("status") == -49)) {
                            junit.framework.e responder = (junit.framework.e) target;
                            ((MaApplication) ((RecoveryWorkerThread) ((ComponentHolder) ((BillingResponder) responder.j).target).worker).payload).removeClientOrder(((AbnormalOrder) responder.i).type);
                            junit.framework.e recordHolder = (junit.framework.e) target;
                            // Client and failure records are both removed by the order's type. The
                            // failure record's JSON text is parsed only when non-null, and of its
                            // fields only google_product_title is kept.
                            String orderStr = ((MaApplication) ((RecoveryWorkerThread) ((ComponentHolder) ((BillingResponder) recordHolder.j).target).worker).payload).removeFailureOrder(((AbnormalOrder) recordHolder.i).type);
                            String googleProductTitle = null;
                            if (orderStr != null) {
                                Log.i("ThreadHandleAbnormalOrder", "recode order found");
                                JSONObject cachedJson = new JSONObject(orderStr);
                                // Each present field is read so that malformed records fail here.
                                if (cachedJson.has("uid")) {
                                    cachedJson.getLong("uid");
                                }
                                if (cachedJson.has("product_id")) {
                                    cachedJson.getString("product_id");
                                }
                                if (cachedJson.has("order_id")) {
                                    cachedJson.getString("order_id");
                                }
                                if (cachedJson.has("sert_key")) {
                                    cachedJson.getString("sert_key");
                                }
                                if (cachedJson.has("time")) {
                                    cachedJson.getString("time");
                                }
                                if (cachedJson.has("env")) {
                                    cachedJson.getInt("env");
                                }
                                if (cachedJson.has("purchase_state")) {
                                    cachedJson.getInt("purchase_state");
                                }
                                if (cachedJson.has("google_purchase_state")) {
                                    cachedJson.getInt("google_purchase_state");
                                }
                                if (cachedJson.has("google_purchase_message")) {
                                    cachedJson.getString("google_purchase_message");
                                }
                                if (cachedJson.has("google_order_id")) {
                                    cachedJson.getString("google_order_id");
                                }
                                if (cachedJson.has("google_product_id")) {
                                    cachedJson.getString("google_product_id");
                                }
                                if (cachedJson.has("google_purchase_time")) {
                                    cachedJson.getLong("google_purchase_time");
                                }
                                if (cachedJson.has("google_purchase_token")) {
                                    cachedJson.getString("google_purchase_token");
                                }
                                if (cachedJson.has("abnormal_order_status")) {
                                    cachedJson.getInt("abnormal_order_status");
                                }
                                if (cachedJson.has("abnormal_order_message")) {
                                    cachedJson.getString("abnormal_order_message");
                                }
                                if (cachedJson.has("abnormal_order_type")) {
                                    cachedJson.getInt("abnormal_order_type");
                                }
                                if (cachedJson.has("google_product_name")) {
                                    cachedJson.getString("google_product_name");
                                }
                                if (cachedJson.has("google_product_price")) {
                                    cachedJson.getString("google_product_price");
                                }
                                if (cachedJson.has("google_product_title")) {
                                    googleProductTitle = cachedJson.getString("google_product_title");
                                }
                                if (cachedJson.has("google_product_description")) {
                                    cachedJson.getString("google_product_description");
                                }
                            }
                            // A missing or empty cached title falls back to the order's own
                            // productTitle.
                            if (googleProductTitle == null || googleProductTitle.isEmpty()) {
                                googleProductTitle = ((AbnormalOrder) ((junit.framework.e) target).i).productTitle;
                            }
                            if (jsonObject.getInt("status") == 0) {
                                RecoveryWorkerThread pmfController = (RecoveryWorkerThread) ((ComponentHolder) ((BillingResponder) ((junit.framework.e) target).j).target).worker;
                                // The title fills the add_abnormal_success string resource. The
                                // runnable is posted to the main looper with a 100 ms delay, so
                                // the message is handled on the UI thread rather than this one.
                                String successMessage = ((MaApplication) pmfController.payload).getString(R.string.add_abnormal_success, googleProductTitle);
                                new Handler(Looper.getMainLooper()).postDelayed(new billing.DispatchTask(pmfController, 1, successMessage), 100L);
                            }
                        } else {
                            // State 2 and the server's status and message are written onto the
                            // order before it is stored, so the saved failure record carries the
                            // rejection reason.
                            junit.framework.e responder = (junit.framework.e) target;
                            ((AbnormalOrder) responder.i).state = 2;
                            ((AbnormalOrder) responder.i).serverStatus = jsonObject.getInt("status");
                            ((AbnormalOrder) ((junit.framework.e) target).i).serverMessage = jsonObject.getString("message");
                            junit.framework.e failureHolder = (junit.framework.e) target;
                            ((MaApplication) ((RecoveryWorkerThread) ((ComponentHolder) ((BillingResponder) failureHolder.j).target).worker).payload).recordFailureOrder("KEY_SERVER_FAILURE_ORDER", (AbnormalOrder) failureHolder.i);
                            Log.e("ThreadHandleAbnormalOrder", "Failed to enter order: " + jsonObject.getInt("status") + ", message " + jsonObject.getString("message"));
                        }
                    } else {
                        junit.framework.e responder = (junit.framework.e) target;
                        AbnormalOrder failedOrder = (AbnormalOrder) responder.i;
                        failedOrder.state = 2;
                        // -1001 stands for no response, keeping it apart from statuses the server
                        // returns; the message is empty because there is none.
                        failedOrder.serverStatus = -1001;
                        failedOrder.serverMessage = "";
                        ((MaApplication) ((RecoveryWorkerThread) ((ComponentHolder) ((BillingResponder) responder.j).target).worker).payload).recordFailureOrder("KEY_SERVER_FAILURE_ORDER", failedOrder);
                        Log.e("ThreadHandleAbnormalOrder", "Failed to enter order.");
                    }
                } catch (Exception e) {
                    // Exceptions from the request, parsing or casts are only logged, so the code
                    // below still releases the lock.
                    Log.e("ThreadHandleAbnormalOrder", "feedback:", e);
                }
                // Release the thread waiting on the shared lock.
                synchronized ((byte[]) ((RecoveryWorkerThread) ((ComponentHolder) ((BillingResponder) ((junit.framework.e) this.target).j).target).worker).sharedState) {
                    byte[] lock = (byte[]) ((RecoveryWorkerThread) ((ComponentHolder) ((BillingResponder) ((junit.framework.e) this.target).j).target).worker).sharedState;
                    // Clearing byte 0 before notify lets a waiter that rechecks the byte see that
                    // this task finished. notify wakes only one waiting thread, and it is legal
                    // only because the block holds the array's monitor.
                    lock[0] = 0;
                    lock.notify();
                    return;
                }
            case 5:
                String  accessValue = null;
                ActivityBill bill = (ActivityBill) this.target;
                int retryCount = 2;
                // Up to two attempts: an exception decrements retryCount, and a return ends the
                // loop. For example, a throw then a success leaves retryCount at 1 with a value,
                // while two throws leave accessValue null. The loop also stops early once the
                // activity's handler is null.
                while (retryCount > 0 && bill.messageHandler != null) {
                    try {
                        // No body is sent; the response text is only checked for a substring
                        // below.
                        accessValue = DeviceUtil.postForm("https://" + RuntimeConfig.host("test-pay.vendor.example") + "/?c=pay.GooglePayUnit&t=locationStatus&language=zh", null);
                        break;
                    } catch (Exception e) {
                        Log.e("ActivityBill", "ServerAccessibility:", e);
                        retryCount--;
                    }
                }

                boolean accessFlag = false;
                Log.i("ActivityBill", "check tc-server connection: " + accessValue);
                Message msg = new Message();
                msg.what = 3;
                // Any response containing "status" counts as reachable. Null, from no successful
                // attempt or a handler already gone, counts as unreachable.
                if (accessValue == null || !(accessValue.contains("status"))) {
                    msg.getData().putBoolean("server_accessibility", false);
                    accessFlag = false;
                } else {
                    msg.getData().putBoolean("server_accessibility", true);
                    accessFlag = true;
                }
                try {
                    // Step 9 carries the raw response and a localized text with the flag as "true"
                    // or "false". Failures to build or enqueue it are only logged and do not stop
                    // the report to the handler.
                    BillStep stepRecord = new BillStep(bill.purchaseInfo.id, bill.purchaseInfo.serial, 1, "check server connection: " + accessValue, 9, bill.getString(R.string.step_9, accessFlag + ""));
                    StepSendThread.enqueue(stepRecord);
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
                // The handler is read again because it can become null during the network calls;
                // when it is null the message is dropped.
                Handler handler = bill.messageHandler;
                if (handler != null) {
                    handler.sendMessage(msg);
                    return;
                }
                return;
            default:
                // The library runnables once merged here (kinds 0, 2, 3, 4 and others) are in
                // LibraryDispatchTask; nothing starts them.
                return;
        }
    }
}
