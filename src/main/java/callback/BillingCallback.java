package callback;

import android.util.Log;

import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e;
import com.android.billingclient.api.j_2;
import com.lornevan.totalcontrol.googlebill.ui.ActivityBill;

import app.billing2.BillingResponder;
import app.order.AbnormalOrder;
import billing.InappQueryTask;
import billing.PurchaseTask;
import billing.ServerConnectThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Kind 17: the consume answer of the recovery worker's purchase (target: the order and its
 * BillingResponder); a consumed purchase's order is reported by app.ui.task.DispatchTask kind 1.
 * Kind 6: the purchases answer of InappQueryTask kind 0; the unacknowledged ones go to
 * handleUnacknowledged. Kind 7: the consume answer of PurchaseTask; a consumed purchase's order is
 * registered with the pay server (ServerConnectThread).
 */
public class BillingCallback implements j_2, ConsumeResponseListener {
    public final int kind;
    public final Object target;

    public BillingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void b(e result, List list) {
        c_2 manager = ((InappQueryTask) target).billingClient;
        ArrayList unacknowledged = null;
        if (result.a == 0 && list != null) {
            unacknowledged = new ArrayList();
            for (Object item : list) {
                if (!((Purchase) item).c.optBoolean("acknowledged", true)) {
                    unacknowledged.add(item);
                }
            }
        }
        ((BillingResponder) manager.k).handleUnacknowledged(unacknowledged);
    }

    @Override
    public void onConsumeResponse(e result, String purchaseToken) {
        if (kind == 17) {
            if (result.a == 0) {
                new Thread(new app.ui.task.DispatchTask(target, 1)).start();
            } else {
                Log.e("ThreadHandleAbnormalOrder", "consume: " + result.a + " " + result.c);
            }
            return;
        }
        c_2 manager = ((PurchaseTask) target).billingClient;
        ActivityBill bill = (ActivityBill) manager.j;
        Log.i("BillingManager", "consume: " + result.a);
        if (result.a != 0) {
            bill.showError("consume: " + result.a + " " + result.c);
            return;
        }
        for (Object item : bill.abnormalOrders.values()) {
            AbnormalOrder order = (AbnormalOrder) item;
            if (purchaseToken != null && purchaseToken.equals(order.purchaseToken)) {
                ServerConnectThread connectThread = new ServerConnectThread(ServerConnectThread.notifyUrl(order), order.toString());
                connectThread.activity = bill;
                connectThread.start();
                return;
            }
        }
    }
}
