/*
 * Serves as one shared callback whose meaning depends on the pair (target, kind); each method
 * casts target to the type it needs, so an instance only works for the methods matching how it was
 * built. Billing query results arrive in b(): with kind 2 they are filtered to unacknowledged
 * purchases and passed to the client's listener, and otherwise they drive a recovery worker
 * thread, either starting one acknowledgement or waking the worker through a shared byte array.
 * handleAbnormalOrders and handleUnacknowledged match purchases to stored client orders, start
 * consumption, report errors and queue bill steps, retrying the purchase when nothing was handled.
 */
package app.billing2;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.googlebill.ui.ActivityBill;
import com.lornevan.totalcontrol.root.MaApplication;

import app.audio.RecoveryWorkerThread;
import billing.InappQueryTask;
import billing.PurchaseTask;
import billing.StepSendThread;
import callback.BillingCallback;
import component.ComponentHolder;
import app.order.AbnormalOrder;
import app.order.BillStep;
import factories.TypedFactory;
import entries.FactoryEntry;
import widget.TextViewWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BillingResponder implements IndexException, ScrollHelper, com.android.billingclient.api.j_2 {

    /**
     * Fixed at construction; b() treats 2 as a query-task target and every other value as a
     * recovery-worker target, and create() treats 0 as a Resources target.
     */
    public final int kind;
    /**
     * Its runtime type must match the method being called: ContentResolver for newFetcher,
     * InappQueryTask or ComponentHolder for b(), ArrayList of FactoryEntry for findFactory,
     * ActivityBill for the order handlers, Resources for create with kind 0.
     */
    public final Object target;

    public BillingResponder(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public com.bumptech.glide.load.data.DataFetcher newFetcher(Uri uri) {
        // Each call gives a new fetcher bound to the resolver held in target.
        return new com.bumptech.glide.load.data.StreamLocalUriFetcher((ContentResolver) target, uri);
    }

    @Override
    public void b(com.android.billingclient.api.e result, List list) {
        switch (kind) {
            case 2: {
                // The listener in billingClient.k must itself be a BillingResponder whose target
                // is an ActivityBill, because handleAbnormalOrders casts it that way.
                com.android.billingclient.api.c_2 billingClient = ((InappQueryTask) target).billingClient;
                if (result.a == 0) {
                    if (!list.isEmpty()) {
                        ArrayList acknowledgements = new ArrayList<>();
                        Iterator iterator = list.iterator();
                        while (iterator.hasNext()) {
                            Purchase purchase = (Purchase) iterator.next();
                            // The default of true means a purchase whose JSON has no
                            // "acknowledged" key counts as acknowledged and is skipped; only an
                            // explicit false is collected.
                            if (!purchase.c.optBoolean("acknowledged", true)) {
                                acknowledgements.add(purchase);
                            }
                        }
                        ((BillingResponder) billingClient.k).handleAbnormalOrders(acknowledgements);
                        return;
                    }
                    ((BillingResponder) billingClient.k).handleAbnormalOrders(null);
                    return;
                }
                // A failed query is logged and then reported as "no purchases", so the listener
                // still falls back to a fresh purchase.
                String errorMessage = "responseCode " + result.a;
                Log.e("BillingManager", "query abnormal order: " + errorMessage);
                ((BillingResponder) billingClient.k).handleAbnormalOrders(null);
                return;
            }
            default: {
                // The holder's worker must be a RecoveryWorkerThread; its payload is the
                // application and its owner the billing client.
                ComponentHolder holder = (ComponentHolder) target;
                if (result.a == 0 && !list.isEmpty()) {
                    Iterator iterator = list.iterator();
                    // Scans until the first purchase that has a client order, is in state 1 and is
                    // unacknowledged; that case breaks out after starting an acknowledgement and
                    // does not wake the worker here.
                    while (true) {
                        if (!iterator.hasNext()) {
                            // nothing to acknowledge: wake the waiting worker
                            if (!((RecoveryWorkerThread) holder.worker).stopped) {
                                synchronized (((RecoveryWorkerThread) holder.worker).sharedState) {
                                    byte[] sharedState = (byte[]) ((RecoveryWorkerThread) holder.worker).sharedState;
                                    // Writing the flag and calling notify must happen while
                                    // holding the array's monitor; notify outside it throws
                                    // IllegalMonitorStateException.
                                    sharedState[0] = 0;
                                    sharedState.notify();
                                }
                            }
                            return;
                        }
                        Purchase purchase = (Purchase) iterator.next();
                        Log.i("ThreadHandleAbnormalOrder", "purchase: " + purchase.a);
                        // The client order is looked up by the purchase's first product id.
                        AbnormalOrder order = ((MaApplication) ((RecoveryWorkerThread) holder.worker).payload).getClientOrder((String) purchase.b().get(0));
                        // Purchases without a client order or not in state 1 are skipped; a
                        // matched state-1 purchase that is already acknowledged also falls through
                        // to the next one.
                        if (order != null && purchase.c() == 1) {
                            if (!purchase.c.optBoolean("acknowledged", true)) {
                                ((RecoveryWorkerThread) holder.worker).stopped = true;
                                // Keeps the client order's id, key, serial, detail, extra and
                                // category, and fills status 1 "PURCHASED" plus the order id,
                                // product, time and token from the store's purchase.
                                AbnormalOrder abnormalOrder = new AbnormalOrder(order.id, order.productKey, order.serial, order.detail, order.extra, 1, "PURCHASED", purchase.a(), (String) purchase.b().get(0), purchase.d(), purchase.e(), order.category, "", "", purchase.c(), "", "");
                                String purchaseToken = purchase.e();
                                // The token is checked before the request is built, so a missing
                                // one aborts with an exception instead of sending an empty
                                // acknowledgement.
                                if (purchaseToken == null) {
                                    throw new IllegalArgumentException("Purchase token must be set");
                                }
                                com.android.billingclient.api.f_2 params = new com.android.billingclient.api.f_2();
                                params.b = purchaseToken;
                                ((com.android.billingclient.api.a_2) ((RecoveryWorkerThread) holder.worker).owner).a(params, new BillingCallback(new junit.framework.e(abnormalOrder, this, 17, false), 17));
                                break;
                            }
                        } else {
                            continue;
                        }
                    }
                } else {
                    // An empty but successful query clears the stored failure orders; a failed
                    // query only logs, and both then wake the worker.
                    if (result.a == 0) {
                        ((MaApplication) ((RecoveryWorkerThread) holder.worker).payload).clearFailureOrders();
                        Log.i("ThreadHandleAbnormalOrder", "clear orders.");
                    } else {
                        Log.i("ThreadHandleAbnormalOrder", "not find purchases list.");
                    }
                    // No purchases and a failed query both wake the worker with the same signal as
                    // the no-match path.
                    synchronized (((RecoveryWorkerThread) holder.worker).sharedState) {
                        byte[] sharedState = (byte[]) ((RecoveryWorkerThread) holder.worker).sharedState;
                        sharedState[0] = 0;
                        sharedState.notify();
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns the factory of the first entry whose type equals cls or is a supertype of it, so
     * list order decides ties; for entries [Object, String], findFactory(String.class) returns the
     * Object entry's factory. Returns null when nothing matches. Synchronized on this instance.
     */
    public synchronized TypedFactory findFactory(Class cls) {
        int size = ((ArrayList) target).size();
        for (int index = 0; index < size; index++) {
            FactoryEntry entry = (FactoryEntry) ((ArrayList) target).get(index);
            if (entry.type.isAssignableFrom(cls)) {
                return entry.factory;
            }
        }
        return null;
    }

    /**
     * retryPurchase stays true unless at least one purchase is in state 1; only then is the fresh
     * purchase of purchaseInfo.productKey skipped.
     */
    public void handleAbnormalOrders(ArrayList list) {
        ActivityBill activityBill = (ActivityBill) target;
        boolean retryPurchase;
        AbnormalOrder clientOrder;
        Log.i("ActivityBill", "onAbnormalOrderResponse()");
        if (list == null || list.size() <= 0) {
            retryPurchase = true;
        } else {
            retryPurchase = true;
            for (Object item : list) {
                Purchase purchase = (Purchase) item;
                Log.i("ActivityBill", "Abnormal order(purchase state " + purchase.c() + "): " + purchase.toString());
                String sku = (String) purchase.b().get(0);
                clientOrder = activityBill.app.getClientOrder(sku);
                int state = purchase.c();
                // State 1 is purchased: a matched order is recorded in abnormalOrders under the
                // purchase's order id and queued for consumption, an unmatched one is reported
                // with code -10; both cases suppress the retry.
                if (state == 1) {
                    if (clientOrder != null) {
                        activityBill.abnormalOrders.put(purchase.a(), new AbnormalOrder(clientOrder.id, clientOrder.productKey, clientOrder.serial, clientOrder.detail, clientOrder.extra, 1, "PURCHASED", purchase.a(), sku, purchase.d(), purchase.e(), clientOrder.category, "", "", purchase.c(), "", ""));
                        activityBill.showStatus(activityBill.getString(R.string.consume_async));
                        com.android.billingclient.api.c_2 manager = activityBill.billingManager;
                        String e = purchase.e();
                        // getClass() dereferences manager, so a null billing manager fails here
                        // with NullPointerException before any task is built.
                        manager.getClass();
                        manager.g(new PurchaseTask(manager, e, 1));
                    } else {
                        activityBill.showError(activityBill.getString(R.string.abnormal_order, purchase.a()));
                        activityBill.sendErrorMessage(new AbnormalOrder(0L, "0", "", "", "", 1, "onAbnormalOrderResponse", purchase.a(), sku, purchase.d(), purchase.e(), activityBill.purchaseInfo.category, "", "", purchase.c(), "", ""), -10, activityBill.getString(R.string.abnormal_order, purchase.a()));
                    }
                    retryPurchase = false;
                } else if (state == 2) {
                    activityBill.sendErrorMessage(new AbnormalOrder(0L, "0", "", "", "", 3, "onAbnormalOrderResponse", purchase.a(), sku, purchase.d(), purchase.e(), activityBill.purchaseInfo.category, "", "", purchase.c(), "", ""), -10, activityBill.getString(R.string.order_check_pending, purchase.a()));
                }
                // Step 30 is queued for every purchase whatever its state; a failure while
                // building it is only logged so the loop goes on.
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("onAbnormalOrderResponse: ");
                    sb.append(purchase.toString());
                    sb.append(", clientOrder: ");
                    sb.append(clientOrder == null ? "null" : clientOrder.toString());
                    BillStep step = new BillStep(0L, "0", -10, sb.toString(), 30, activityBill.getString(R.string.step_30, purchase.c() + ", " + purchase.a()));
                    int category = activityBill.purchaseInfo.category;
                    StepSendThread.enqueue(step);
                } catch (Exception ex) {
                    Log.e("ActivityBill", "add step:", ex);
                }
            }
        }
        // For example [state 2] retries the purchase, while [state 1, state 2] does not.
        if (retryPurchase) {
            activityBill.quickPurchase(activityBill.purchaseInfo.productKey);
        }
    }

    /**
     * Unlike handleAbnormalOrders this ignores purchase state: each listed purchase with a client
     * order is recorded and queued for consumption, and each without one is reported with code -10
     * and category -1.
     */
    public void handleUnacknowledged(ArrayList list) {
        ActivityBill activityBill = (ActivityBill) target;
        if (list != null && list.size() > 0) {
            Log.i("ActivityBill", "onPurchaseUnAcknowledgedResponse: " + list.size());
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Purchase purchase = (Purchase) it.next();
                Log.i("ActivityBill", "UnAcknowledged: " + purchase.toString());
                AbnormalOrder clientOrder = activityBill.app.getClientOrder((String) purchase.b().get(0));
                if (clientOrder != null) {
                    activityBill.abnormalOrders.put(purchase.a(), new AbnormalOrder(clientOrder.id, clientOrder.productKey, clientOrder.serial, clientOrder.detail, clientOrder.extra, 1, "PURCHASED", purchase.a(), (String) purchase.b().get(0), purchase.d(), purchase.e(), clientOrder.category, "", "", purchase.c(), "", ""));
                    com.android.billingclient.api.c_2 manager = activityBill.billingManager;
                    String e = purchase.e();
                    manager.getClass();
                    manager.g(new PurchaseTask(manager, e, 1));
                } else {
                    activityBill.showError("Abnormal order: " + purchase.a());
                    activityBill.sendErrorMessage(new AbnormalOrder(-1L, "", "", "", "", -10, "UnAcknow", purchase.a(), (String) purchase.b().get(0), purchase.d(), purchase.e(), -1, "", "", purchase.c(), "", ""), -10, "Abnormal order: " + purchase.a());
                }
                try {
                    // Step 23 is queued once per purchase, tagged with the current purchase's id
                    // and serial.
                    BillStep step = new BillStep(activityBill.purchaseInfo.id, activityBill.purchaseInfo.serial, 1, "UnAcknowledged: " + purchase.toString(), 23, activityBill.getString(R.string.step_23));
                    int category = activityBill.purchaseInfo.category;
                    StepSendThread.enqueue(step);
                } catch (Exception ex) {
                    Log.e("ActivityBill", "add step:", ex);
                }
            }
            // A non-empty list never falls through to a retry.
            return;
        }
        try {
            BillStep step = new BillStep(activityBill.purchaseInfo.id, activityBill.purchaseInfo.serial, 1, "onPurchaseUnAcknowledgedResponse(): return null", 23, activityBill.getString(R.string.step_23));
            int category = activityBill.purchaseInfo.category;
            StepSendThread.enqueue(step);
        } catch (Exception ex) {
            Log.e("ActivityBill", "add step:", ex);
        }
        // A null or empty list logs step 23 and then retries the purchase, but only when
        // purchaseInfo is set.
        if (activityBill.purchaseInfo != null) {
            activityBill.quickPurchase(activityBill.purchaseInfo.productKey);
        }
    }

    /**
     * A null message shows as empty text in the user-facing strings but as "null" in the log and
     * step text; the failure is reported with code -4 and step 18.
     */
    public void onPurchaseQueryFailed(int responseCode, String message) {
        Log.e("ActivityBill", "onPurchasesQueryProductDetailFailure: " + responseCode + ", message " + message);
        ActivityBill activityBill = (ActivityBill) target;
        activityBill.showError(activityBill.getString(R.string.purchase_query_failed, responseCode, message == null ? "" : message));
        activityBill.sendErrorMessage(activityBill.purchaseInfo, -4, activityBill.getString(R.string.purchase_query_failed, responseCode, message == null ? "" : message));
        try {
            BillStep step = new BillStep(activityBill.purchaseInfo.id, activityBill.purchaseInfo.serial, -4, "onPurchasesQueryProductDetailFailure: " + responseCode + ", message " + message, 18, activityBill.getString(R.string.step_18));
            int category = activityBill.purchaseInfo.category;
            StepSendThread.enqueue(step);
        } catch (Exception e) {
            Log.e("ActivityBill", "add step:", e);
        }
    }

    @Override
    public SourceLoader create(GestureUtils multiFactory) {
        // Kind 0 builds a resource loader from target and a Uri-to-InputStream loader taken from
        // multiFactory; every other kind hands this responder itself to a FetcherSourceLoader.
        switch (kind) {
            case 0:
                return new ResourceSourceLoader((Resources) target, multiFactory.build(Uri.class, InputStream.class));
            default:
                return new FetcherSourceLoader(this);
        }
    }

    /**
     * Starts with an empty entry list, the shape findFactory expects for target.
     */
    public BillingResponder() {
        kind = 7;
        target = new ArrayList();
    }

    /**
     * Wraps the TextView so target holds a TextViewWrapper with kind 6.
     */
    public BillingResponder(TextView textView) {
        kind = 6;
        target = new TextViewWrapper(textView);
    }
}
