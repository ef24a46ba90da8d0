/*
 * Runs one of several unrelated jobs chosen by kind, with target and param as untyped inputs. Kind
 * 0 launches a purchase flow for the products in param and reports the outcome to the ActivityBill
 * behind target. Kinds 1 and 2 show a message, as a dialog activity or as a toast. Kind 3 removes
 * one entry from a map under the dispatcher's lock, and kind 4 drains a work queue in batches. Any
 * other kind, including the 5 set by the no-argument constructor, sends an accessibility node's
 * scroll data as JSON.
 */
package billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.android.billingclient.api.i_2;
import com.google.android.gms.internal.play_billing.t_2;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.DialogToast;
import com.lornevan.totalcontrol.googlebill.ui.ActivityBill;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.uiautomator.bootstrap.Logger;

import action.ActionCode;
import app.billing2.BillingResponder;
import errors.ErrorTags;
import app.camera.util.BitmapSource;
import app.order.BillStep;
import app.audio.RecoveryWorkerThread;
import scroll.EventHandler;
import scroll.UiHelper;
import steps.ResolvedStep;
import task.ExceptionSetter;
import task.TaskDispatcher;
import app.locale.Strings;
import work.ExceptionLogger;
import work.WorkQueue;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    public final int kind;

    /**
     * What target and param hold depends on kind. Each branch casts them to its own types, so a
     * mismatch fails with ClassCastException.
     */
    public Object target;
    public Object param;

    public DispatchTask() {
        kind = 5;
    }

    @SuppressWarnings("unchecked")
    public DispatchTask(Object ctx, int sid, Object eip) {
        kind = sid;
        target = ctx;
        param = eip;
    }

    @Override
    public final void run() {
        int count = 0;
        switch (kind) {
            case 0:
                com.android.billingclient.api.c_2 preview = (com.android.billingclient.api.c_2) target;
                // The list is copied, so later changes to the caller's list cannot affect
                // validation or the request.
                ArrayList arrayList = new ArrayList((ArrayList) param);
                int l = arrayList.size();
                {
                    // An empty list or any null element is rejected with IllegalArgumentException
                    // before any request is made.
                    if (!arrayList.isEmpty()) {
                        for (int i = 0; i < l; i++)
                            if ((com.android.billingclient.api.b_2) arrayList.get(i) == null) {
                                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                            }
                    } else {
                        throw new IllegalArgumentException("Details of the products must be provided.");
                    }
                    if (TextUtils.isEmpty(null) && TextUtils.isEmpty(null)) {
                    } else {
                        if (TextUtils.isEmpty(null)) {
                        } else {
                            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                        }
                    }
                    final com.android.billingclient.api.c_2 boss = new com.android.billingclient.api.c_2();
                    // h is true only when the first product's a.b has a non-empty packageName.
                    boss.h = !arrayList.isEmpty() && !((com.android.billingclient.api.b_2) arrayList.get(0)).a.b.optString("packageName").isEmpty();
                    boss.i = new ActionCode(4);
                    boss.k = new ArrayList();
                    boss.j = t_2.j(arrayList);

                    // result.a is the numeric code reported below, and result.c is an optional
                    // text that replaces "onPurchasing" in the message.
                    final com.android.billingclient.api.e result = ((com.android.billingclient.api.a_2) preview.i).c((ActivityBill) preview.j, boss);
                    ActivityBill activityBill = (ActivityBill) ((BillingResponder) preview.k).target;

                    int i;
                    StringBuilder builder = new StringBuilder().append(result.c != null ? result.c : "onPurchasing").append("(");
                    // Codes -3 to 8 map to their names and any other code maps to UNKNOWN_CODE.
                    // For example, code 7 gives ITEM_ALREADY_OWNED inside the parentheses.
                    String s = Strings.concat(builder,
                            (result.a == -3 ? "SERVICE_TIMEOUT" :
                                    (result.a == -2 ? "FEATURE_NOT_SUPPORTED" :
                                            (result.a == -1 ? "SERVICE_DISCONNECTED" :
                                                    (result.a == 0 ? "OK" :
                                                            (result.a == 1 ? "USER_CANCELED" :
                                                                    (result.a == 2 ? "SERVICE_UNAVAILABLE" :
                                                                            (result.a == 3 ? "BILLING_UNAVAILABLE" :
                                                                                    (result.a == 4 ? "ITEM_UNAVAILABLE" :
                                                                                            (result.a == 5 ? "DEVELOPER_ERROR" :
                                                                                                    (result.a == 6 ? "ERROR" :
                                                                                                            (result.a == 7 ? "ITEM_ALREADY_OWNED" :
                                                                                                                    (result.a == 8 ? "ITEM_NOT_OWNED" : "UNKNOWN_CODE")))))))))))), ")");

                    // Only the first product's details are used for reporting, even when several
                    // products were passed.
                    com.android.billingclient.api.b_2 details = (com.android.billingclient.api.b_2) arrayList.get(0);

                    // Any non-zero response code is shown and reported as -15. Code 0 copies the
                    // product's name, title, price and description into purchaseInfo and logs
                    // step status 1.
                    if (result.a != 0) {
                        activityBill.showError(activityBill.getString(R.string.purchase_failure, result.a, s));
                        activityBill.sendErrorMessage(activityBill.purchaseInfo, -15, activityBill.getString(R.string.purchase_failure, result.a, s));
                        i = -15;
                    } else {
                        // The fields actually copied are product.f to environment, e to
                        // productTitle, a().a to currency and g to uid.
                        i_2 product = details.a;
                        activityBill.purchaseInfo.environment = product.f;
                        activityBill.purchaseInfo.productTitle = product.e;
                        activityBill.purchaseInfo.currency = product.a().a;
                        activityBill.purchaseInfo.uid = product.g;
                        i = 1;
                    }

                    try {
                        // Step 21 records status i, which is -15 for a non-zero code and 1
                        // otherwise. A failure to queue the step is only logged and does not abort
                        // the task.
                        StepSendThread.enqueue(new BillStep(activityBill.purchaseInfo.id, activityBill.purchaseInfo.serial, i, "onPurchasing" + ": " + details.toString(), 21, activityBill.getString(R.string.step_21, result.a, s)));
                    } catch (Exception e) {
                        Log.e("ActivityBill", "add step:", e);
                    }
                }
                break;
            case 1:
                RecoveryWorkerThread worker = (RecoveryWorkerThread) target;
                Context context3 = ((MaApplication) worker.payload).getApplicationContext();
                Intent intent = new Intent(context3, DialogToast.class);
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity
                // from the application context.
                intent.addFlags(268435456);
                intent.putExtra("KEY_CONTENT", (String) param);
                ((MaApplication) worker.payload).startActivity(intent);
                break;
            case 2:
                Context context2 = ((ActivityBill) target).getApplicationContext();
                // Duration 1 is Toast.LENGTH_LONG and gravity 17 is Gravity.CENTER.
                Toast toast = Toast.makeText(context2, (String) param, 1);
                toast.setGravity(17, 0, 0);
                toast.show();
                break;
            case 3:
                TaskDispatcher taskDispatcher = (TaskDispatcher) target;
                // Holding the dispatcher's lock keeps the read of entry and the removal together
                // against other code that takes the same lock.
                synchronized (taskDispatcher.lock) {
                    BitmapSource entry = taskDispatcher.entry;
                    // The map sits two levels down, in entry.value.value, and the removed key is
                    // entry.key.
                    Map map = (Map) ((BitmapSource) entry.value).value;
                    map.remove((ExceptionSetter) entry.key);
                }
                break;
            case 4:
                ResolvedStep executor = (ResolvedStep) target;
                WorkQueue writer = executor.queue;
                // run queued tasks, yielding to the queue after 16 of them when it asks for it
                while (true) {
                    // A Throwable from one task is logged and does not stop the tasks after it.
                    try {
                        ((Runnable) param).run();
                    } catch (Throwable ex) {
                        ExceptionLogger.handle(ErrorTags.DEFAULT, ex);
                    }
                    Runnable next = executor.next();
                    if (next == null)
                        break;

                    param = next;
                    // After 16 tasks, if the queue has other pending work, this task resubmits
                    // itself and returns so that work gets a turn. param already holds the next
                    // task, so the resumed run starts there. With nothing pending, the loop
                    // continues until next() returns null.
                    if (++count < 16 || !((WorkQueue) writer).hasPending())
                        continue;

                    ((WorkQueue) writer).submit(executor, this);
                    return;
                }
                break;
            default:
                // lastEventTime is reset to -1 whether or not the bundle is null.
                EventHandler.lastEventTime = -1;
                Bundle extras = (Bundle) param;
                if (extras == null) {
                    Logger.debug("Bundle is null, ignored");
                } else {
                    JSONObject jsonObject = new JSONObject();
                    AccessibilityNodeInfo accessibilityNodeInfo = (AccessibilityNodeInfo) target;
                    // The node's identity hash in hex serves as its id, so 255 becomes "ff".
                    String id = Integer.toHexString(accessibilityNodeInfo.hashCode());

                    try {
                        jsonObject.put("id", id);
                    } catch (Exception e) {
                    }
                    // Bundle.getInt returns 0 for a missing key, so each field still gets a value.
                    // Every key except id carries a trailing ": " exactly as written.
                    int i = extras.getInt("fromIndex");
                    try {
                        jsonObject.put("fromIndex: ", i);
                    } catch (Exception e) {
                    }
                    i = extras.getInt("toIndex");
                    try {
                        jsonObject.put("toIndex: ", i);
                    } catch (Exception e) {
                    }
                    i = extras.getInt("itemCount");
                    try {
                        jsonObject.put("itemCount: ", i);
                    } catch (Exception exception) {
                    }
                    i = extras.getInt("scrollX");
                    try {
                        jsonObject.put("scrollX: ", i);
                    } catch (Exception exception) {
                    }
                    i = extras.getInt("scrollY");
                    try {
                        jsonObject.put("scrollY: ", i);
                    } catch (Exception exception) {
                    }
                    i = extras.getInt("maxScrollX");
                    try {
                        jsonObject.put("maxScrollX: ", i);
                    } catch (Exception exception) {
                    }
                    i = extras.getInt("maxScrollY");
                    try {
                        jsonObject.put("maxScrollY: ", i);
                    } catch (Exception e) {
                    }

                    // The event, type 4, is sent only while EventHandler.rootChanged is set. A
                    // failed send is logged together with UiHelper.lastError.
                    if (EventHandler.rootChanged &&
                            !UiHelper.sendEvent(4, jsonObject)) {
                                Logger.debug("Error sending event: " + UiHelper.lastError);
                            }

                    // Clearing both references releases the node and the bundle once the event has
                    // been handled.
                    param = null;
                    target = null;
                }
        }
    }
}
