package com.lornevan.totalcontrol.googlebill.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.comm.Peer;
import app.config.RuntimeConfig;
import app.comm.ControlSocket;
import app.model.Packet;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class ActivityBillTest {

	private static final String ORDER = "{\"uid\":42,\"order_id\":\"5f0c8a1e2b3d4c5e6f708192\",\"product_id\":\"vip_month\",\"sert_key\":\"k\",\"time\":\"1700000000\",\"env\":0}";

	private PayServer pay;
	private MaApplication app;
	private ControlSocket control;

	@Before
	public void setUp() throws Exception {
		pay = new PayServer();
		pay.trustIt();
		pay.start(443);
		app = (MaApplication) RuntimeEnvironment.getApplication();
		// A control socket another test left running holds the fixed ports.
		Peer.stop(MaApplication.controlSocket);
		try (ServerSocket free = new ServerSocket(0)) {
			RuntimeConfig.controlPort = free.getLocalPort();
		}
		control = new ControlSocket(app, null);
		MaApplication.controlSocket = control;
		control.start();
	}

	@After
	public void tearDown() throws Exception {
		a_2.purchases.clear();
		a_2.payments.clear();
		pay.stop();
		Peer.stop(control);
	}

	/**
	 * A PC on the control port sends the order; the bill screen it opens runs until the PC gets a
	 * 1168 error (returned) or, without one, the pay server has registered the order (null).
	 */
	private JSONObject runOrder() throws Exception {
		try (Peer pc = Peer.connect(RuntimeConfig.controlPort)) {
			pc.socket.setSoTimeout(200);
			pc.send(ControlSocket.CMD_ORDER, 0, ORDER);
			Intent started = null;
			for (int i = 0; i < 100 && started == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				started = shadowOf(app).getNextStartedActivity();
			}
			assertEquals(ActivityBill.class.getName(), started.getComponent().getClassName());
			ActivityController<ActivityBill> screen = Robolectric.buildActivity(ActivityBill.class, started).setup();
			try {
				long end = System.currentTimeMillis() + 8000;
				while (System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					try {
						Packet reply = pc.read();
						if (reply.command == 1168)
							return Peer.json(reply);
					} catch (SocketTimeoutException e) {
						// nothing from the phone yet
					}
					if (!pay.notifies.isEmpty() && app.getClientOrder("vip_month") == null)
						return null;
				}
				throw new AssertionError("the bill screen neither reported nor registered the order");
			} finally {
				screen.pause().stop().destroy();
			}
		}
	}

	@Test
	public void unpaidThePurchaseFlowBuysNothingAndThePcGetsMinus15() throws Exception {
		JSONObject error = runOrder();
		assertNotNull(error);
		assertEquals(-15, error.getInt("error_code"));
		assertEquals("5f0c8a1e2b3d4c5e6f708192", error.getString("order_id"));
		assertEquals(0, pay.notifies.size());
	}

	@Test
	public void paidThePurchaseFlowsPurchaseIsConsumedAndRegisteredWithThePayServer() throws Exception {
		a_2.payments.add(new Purchase("{\"orderId\":\"GPA.3\",\"productId\":\"vip_month\",\"purchaseState\":0,\"purchaseToken\":\"tok3\",\"acknowledged\":false}"));
		assertNull(runOrder());
		assertEquals(1, pay.notifies.size());
		assertEquals("GPA.3", new JSONObject(pay.notifies.get(0)).getString("google_order_id"));
		assertTrue(a_2.purchases.isEmpty());
	}

	@Test
	public void paidThePurchaseIsConsumedAndRegisteredWithThePayServer() throws Exception {
		a_2.purchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"vip_month\",\"purchaseState\":0,\"purchaseToken\":\"tok\",\"acknowledged\":false}"));
		assertNull(runOrder());
		assertEquals(1, pay.notifies.size());
		assertEquals("tok", new JSONObject(pay.notifies.get(0)).getString("google_purchase_token"));
		assertNull(app.getClientOrder("vip_month"));

		// A refused registration is kept as a failure order and reported as -12.
		pay.notifyReply = "{\"status\":-3,\"message\":\"refused\"}";
		a_2.purchases.add(new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"vip_month\",\"purchaseState\":0,\"purchaseToken\":\"tok2\",\"acknowledged\":false}"));
		JSONObject error = runOrder();
		assertEquals(-12, error.getInt("error_code"));
		assertNotNull(app.getFailureOrder());
	}
}
