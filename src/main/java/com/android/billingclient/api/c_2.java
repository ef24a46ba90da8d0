package com.android.billingclient.api;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.googlebill.ui.ActivityBill;

import java.util.List;

import app.order.AbnormalOrder;
import billing.PurchaseTask;
import component.ComponentHolder;

/**
 * The purchase screen's billing manager: h connected, i the client (a_2), j the ActivityBill,
 * k its BillingResponder. billing.DispatchTask also fills one as the billing flow's parameters
 * (h, i, j, k = has package name, update params, product list, sku list).
 */
public class c_2 implements k_2 {
    public boolean h;
    public Object i;
    public Object j;
    public Object k;
    /** Run once the connection is set up (g while not connected). */
    public Runnable pending;

    /** Runs the task now when connected, else connects and runs it then. */
    public void g(Runnable task) {
        if (h) {
            task.run();
        } else {
            pending = task;
            ((a_2) i).f(new ComponentHolder(this, 7));
        }
    }

    /** Ends the connection. */
    public void f() {
        h = false;
        pending = null;
    }

    /**
     * The purchase flow's outcome (the client's purchases-updated listener). A purchased item with
     * its client order is consumed and then registered with the pay server (PurchaseTask kind 1),
     * as BillingResponder.handleAbnormalOrders does for a found purchase; a pending or unknown one
     * is reported (-10); a flow that bought nothing is a failed purchase (-15).
     */
    @Override
    public void b(e result, List purchases) {
        ActivityBill bill = (ActivityBill) j;
        if (result.a != 0 || purchases == null) {
            bill.showError(bill.getString(R.string.purchase_failure, result.a, result.c));
            bill.sendErrorMessage(bill.purchaseInfo, -15, bill.getString(R.string.purchase_failure, result.a, result.c));
            return;
        }
        for (Object item : purchases) {
            Purchase purchase = (Purchase) item;
            String sku = purchase.b().get(0);
            AbnormalOrder order = bill.app.getClientOrder(sku);
            if (purchase.c() == 2) {
                bill.sendErrorMessage(bill.purchaseInfo, -10, bill.getString(R.string.order_check_pending, purchase.a()));
            } else if (order == null) {
                bill.showError(bill.getString(R.string.abnormal_order, purchase.a()));
                bill.sendErrorMessage(bill.purchaseInfo, -10, bill.getString(R.string.abnormal_order, purchase.a()));
            } else {
                bill.abnormalOrders.put(purchase.a(), new AbnormalOrder(order.id, order.productKey, order.serial, order.detail, order.extra, 1, "PURCHASED", purchase.a(), sku, purchase.d(), purchase.e(), order.category, "", "", purchase.c(), "", ""));
                bill.showStatus(bill.getString(R.string.consume_async));
                g(new PurchaseTask(this, purchase.e(), 1));
            }
        }
    }
}
