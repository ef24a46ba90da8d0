package app.audio;

import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.lornevan.totalcontrol.root.MaApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.order.AbnormalOrder;
import stubs.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 4: the billing-order recovery that the international build runs at start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecoveryWorkerThreadTest {

    @After
    public void unpay() {
        a_2.purchases.clear();
    }

    @Test
    public void withoutPurchasesFailureOrdersAreClearedAndTheWorkerWakes() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.keepAliveThread.join(3000);
        app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", new AbnormalOrder("{\"uid\":1,\"google_product_id\":\"sku1\"}"));

        app.startKeepAlive();
        app.keepAliveThread.join(3000);

        assertFalse(app.keepAliveThread.isAlive());
        assertEquals(0, ((byte[]) app.keepAliveThread.sharedState)[0]);
        assertEquals("", app.prefs.getString("KEY_FAILURE_ORDERS", ""));
    }

    @Test
    public void anUnacknowledgedPurchaseIsConsumedAndReported() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.keepAliveThread.join(3000);
        app.saveOrder(new AbnormalOrder("{\"uid\":7,\"product_id\":\"p1\",\"order_id\":\"o1\",\"google_product_id\":\"sku1\"}"));
        a_2.purchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"sku1\",\"purchaseState\":0,"
                + "\"purchaseTime\":5,\"purchaseToken\":\"tok\",\"acknowledged\":false}"));
        PayServer pay = new PayServer();
        pay.trustIt();
        pay.start(443);
        try {
            app.startKeepAlive();
            app.keepAliveThread.join(5000);

            assertFalse(app.keepAliveThread.isAlive());
            assertEquals(1, pay.notifies.size());
            assertTrue(pay.notifies.get(0), pay.notifies.get(0).contains("GPA.1"));
            assertTrue(a_2.purchases.isEmpty());
            SharedPreferences prefs = app.prefs;
            assertNull(prefs.getString("sku1", null));
        } finally {
            pay.stop();
        }
    }
}
