package com.android.billingclient.api;

import component.ComponentHolder;

/**
 * The purchase screen's billing manager: h connected, i the client (a_2), j the ActivityBill,
 * k its BillingResponder. billing.DispatchTask also fills one as the billing flow's parameters
 * (h, i, j, k = has package name, update params, product list, sku list).
 */
public class c_2 {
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
}
