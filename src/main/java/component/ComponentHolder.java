package component;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e;
import com.android.billingclient.api.i_2;

import app.billing2.BillingResponder;
import billing.DispatchTask;
import billing.InappQueryTask;
import billing.PurchaseTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A billing callback holder. Kind 7: the connection listener of the purchase screen's manager
 * (c_2); once connected it runs the task waiting for the connection, or queries the purchases.
 * Kind 8: the product-details answer for PurchaseTask; a product starts the billing flow
 * (billing.DispatchTask kind 0), none is a failed query (-4). worker: the recovery worker it
 * holds for BillingResponder.
 */
public class ComponentHolder implements BillingClientStateListener, ProductDetailsResponseListener {
    public final int kind;
    public final Object target;
    public final Object worker;

    public ComponentHolder(Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.worker = target;
    }

    @Override
    public void onBillingSetupFinished(e result) {
        c_2 manager = (c_2) target;
        Log.i("BillingManager", "setup finished: " + result.a);
        manager.h = result.a == 0;
        Runnable task = manager.pending;
        manager.pending = null;
        if (task != null && manager.h) {
            task.run();
        } else if (manager.h) {
            new InappQueryTask(manager, 1).run();
        } else {
            // Not connected: the purchase attempt reports it (-9).
            ((BillingResponder) manager.k).handleAbnormalOrders(null);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        ((c_2) target).h = false;
    }

    @Override
    public void onProductDetailsResponse(e result, List productDetails) {
        c_2 manager = ((PurchaseTask) target).billingClient;
        if (result.a == 0 && productDetails != null && !productDetails.isEmpty()) {
            ArrayList params = new ArrayList();
            params.add(new b_2((i_2) productDetails.get(0)));
            new Handler(Looper.getMainLooper()).post(new DispatchTask(manager, 0, params));
        } else {
            ((BillingResponder) manager.k).onPurchaseQueryFailed(result.a, result.a == 0 ? "product not found" : result.c);
        }
    }
}
