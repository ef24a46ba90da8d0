package com.lornevan.totalcontrol.googlebill.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.accessibility.AccessibilityUtils;
import app.comm.ControlSocket;
import app.model.Packet;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.URLDecoder;
import java.net.URLEncoder;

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
	private ControlSocket socket;

	@Before
	public void setUp() throws Exception {
		pay = new PayServer();
		pay.trustIt();
		pay.start(443);
		app = (MaApplication) RuntimeEnvironment.getApplication();
		socket = ControlSocket.getInstance(app, null);
	}

	@After
	public void tearDown() {
		a_2.purchases.clear();
		pay.stop();
	}

	/** The PC's order arrives on the control socket; the bill screen it starts runs until it reports. */
	private JSONObject runOrder() throws Exception {
		byte[] text = URLEncoder.encode(ORDER, "UTF-8").getBytes();
		byte[] payload = new byte[4 + text.length];
		System.arraycopy(AccessibilityUtils.intToBytes(text.length), 0, payload, 0, 4);
		System.arraycopy(text, 0, payload, 4, text.length);
		socket.handleCommand(null, new Packet(payload, ControlSocket.CMD_ORDER, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityBill.class.getName(), started.getComponent().getClassName());
		ActivityController<ActivityBill> screen = Robolectric.buildActivity(ActivityBill.class, started).setup();
		long end = System.currentTimeMillis() + 8000;
		Packet reply = null;
		while (reply == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Packet p : socket.sendQueue)
				if (p.command == 1168)
					reply = p;
			if (reply == null && !pay.notifies.isEmpty() && app.getClientOrder("vip_month") == null)
				break;
			Thread.sleep(20);
		}
		screen.pause().stop().destroy();
		if (reply == null)
			return null;
		socket.sendQueue.remove(reply);
		return new JSONObject(URLDecoder.decode(new String(reply.payload, 4, reply.payload.length - 4, "UTF-8"), "UTF-8"));
	}

	@Test
	public void unpaidTheProductQueryFailsAndThePcGetsMinus4() throws Exception {
		JSONObject error = runOrder();
		assertNotNull(error);
		assertEquals(-4, error.getInt("error_code"));
		assertEquals("5f0c8a1e2b3d4c5e6f708192", error.getString("order_id"));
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
