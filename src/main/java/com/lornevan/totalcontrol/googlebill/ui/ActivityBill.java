/*
 * Runs one purchase screen: onCreate lets a single instance through the startLock guard, reads the
 * order JSON cached on the application, checks it, saves it and starts a worker thread. Screen
 * updates travel as messages through messageHandler to handleBillMessage; a kind-3 message that
 * reports the server as reachable calls initBilling. initBilling takes
 * ServerConnectThread.CONNECT_LOCK, then either reports a stored abnormal order through a
 * ServerConnectThread or builds the billing manager and its client, which quickPurchase later
 * uses. Each stage is logged as a BillStep through StepSendThread, and failures go out through
 * sendErrorMessage with negative codes. onDestroy clears the running flag, releases the lock,
 * interrupts the worker and calls f on the manager.
 */
package com.lornevan.totalcontrol.googlebill.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.d_2;
import androidx.emoji2.text.g_2;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import component.ComponentHolder;

import app.billing2.BillingResponder;

import billing.StepSendThread;
import billing.PurchaseTask;
import billing.ServerConnectThread;

import app.ui.task.DispatchTask;

import app.order.BillStep;

import listener.OrderListener;

import action.ActionCode;

import app.order.AbnormalOrder;

import config.BuilderConfig;

import app.device.PhoneUtils;

public class ActivityBill extends BaseActivity implements View.OnClickListener, OrderListener {

	private static final String LOG_TAG = "ActivityBill";

	/**
	 * True from the first onCreate that passes the guard until that instance's onDestroy;
	 * isRunning reports it.
	 */
	public static boolean activityRunning = false;
    /**
     * Monitor that makes the check and set of activityRunning in onCreate a single step.
     */
    public static final byte[] startLock = {0};
	
	public LinearLayout connectingLayout;
	public LinearLayout loadingLayout;
	public LinearLayout paymentFailedLayout;
	public TextView errorMessageView;
	public TextView closeButton;
	public ImageView loadingImage;
	
	/**
	 * Runs the DispatchTask started at the end of onCreate; onDestroy interrupts it and clears
	 * this field.
	 */
	public Thread workerThread;

	/**
	 * Bound to the main looper; set to null in onDestroy, after which showError only logs and
	 * showStatus drops its text.
	 */
	public d_2 messageHandler;
	/**
	 * Marks an instance that lost the start guard, so its onDestroy leaves the running flag of the
	 * live instance alone.
	 */
	public boolean duplicateStart = false;
	public static final ActionCode billingLock = new ActionCode(23);

	/**
	 * Set only in initBilling, so it is null if the activity ends earlier; onDestroy checks for
	 * that.
	 */
	public c_2 billingManager;
	public final BillingResponder billingListener = new BillingResponder(this, 4);

	/**
	 * Set right after CONNECT_LOCK is taken, so onDestroy unlocks only in an instance that locked.
	 */
	public boolean lockHeld = false;
	
	/**
	 * Parsed from the application's cached order; when that is missing it is built from an empty
	 * JSON object so error reporting still has an order.
	 */
	public AbnormalOrder purchaseInfo;
	public HashMap abnormalOrders;
	public static boolean isRunning(){
		return activityRunning;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		// The close button ends the screen the same way the back key does.
		case R.id.btn_close:
			finish();
			break;
		}
	}
	
	
	/**
	 * When the manager's h is false, shows the error, reports code -9, logs step 27 and returns;
	 * otherwise it logs step 16 and hands a kind-0 PurchaseTask for productId to the manager's g.
	 */
	public final void quickPurchase(String productId){
		if (!this.billingManager.h) {
			this.showError("onProcessError: Billing service is not connected");
			this.sendErrorMessage(this.purchaseInfo, -9, "billingManager: service is not connected");
			try {
				BillStep step = new BillStep(this.purchaseInfo.id, this.purchaseInfo.serial, 1, 
						"pay: " + productId, 27, "billingManager: service is not connected");
				StepSendThread.enqueue(step);
			} catch (Exception e) {
				Log.e(LOG_TAG, "add step:", e);
			} 
			return;
		}
		try {
			BillStep step = new BillStep(this.purchaseInfo.id, this.purchaseInfo.serial, 1, 
					"pay: " + productId, 16, getString(R.string.step_16));
			StepSendThread.enqueue(step);
		} catch (Exception e) {
			Log.e(LOG_TAG, "add step:", e);
		} 
		
		c_2 manager = this.billingManager;
		Log.i("BillingManager", "quickness purchase: productId " + productId + ", type inapp");
		manager.g(new PurchaseTask(manager, productId, 0));
	}
	
	/**
	 * Writes the code and message into the given order itself, then sends the order's string form
	 * under message 1168.
	 */
	public final void sendErrorMessage(AbnormalOrder errorOrder, int errorCode, String msg){
		if (errorOrder == null){
			Log.e(LOG_TAG, "failed to send error message, clientPurchaseInfo is null.");
			return;
		}
		try{
			errorOrder.errorCode = errorCode;
			// URLEncoder writes spaces as "+" and a literal "+" as "%2B", so this replace only
			// rewrites spaces: "no network" becomes "no%20network".
			errorOrder.errorMessage = URLEncoder.encode(msg, "UTF-8").replaceAll("\\+", "%20");
			
			boolean ok = MaApplication.sendMessage(1168, errorOrder.toString());
			// A failed send is only logged; nothing retries it.
			if (!ok){
				Log.e(LOG_TAG, "failed to send error message: " + errorOrder.toString());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "send error message:", e);
		}
	}
	
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // only one billing activity may run at a time
        synchronized (startLock) {
    		if (activityRunning){
    			Log.e(LOG_TAG, "repeat start!");
    			// Finishes before any layout is set; duplicateStart keeps this instance's
    			// onDestroy from resetting the flag.
    			this.duplicateStart = true;
    			this.finish();
                return;
    		}
    		activityRunning = true;
    	}
        setFullscreenContentView(R.layout.activity_bill);
        setFinishOnTouchOutside(false);
        
        this.connectingLayout = (LinearLayout) findViewById(R.id.connecting_google_server);
        this.loadingLayout = (LinearLayout) findViewById(R.id.loading);
        this.paymentFailedLayout = (LinearLayout) findViewById(R.id.payment_failed);
        this.loadingImage = (ImageView) findViewById(R.id.img_loading);
        
        // The error text and close button sit inside connectingLayout, the one layout left
        // visible, so status and error text share this view.
        this.errorMessageView = (TextView)connectingLayout.findViewById(R.id.error_message);
        this.closeButton = (TextView)connectingLayout.findViewById(R.id.btn_close);
        
        this.connectingLayout.setVisibility(View.VISIBLE);
        this.loadingLayout.setVisibility(View.GONE);
        this.paymentFailedLayout.setVisibility(View.GONE);
        
        this.closeButton.setOnClickListener(this);
        // Created before showStatus, since showStatus drops text while the handler is null.
        this.messageHandler = new d_2(this, Looper.getMainLooper(), 25);
        
        showStatus(getString(R.string.loading_payment));

        String orderData = this.app.cachedName;
        Log.i(LOG_TAG, "orderData: " + orderData);
        
    	try{
    		// A null string or a JSON parse failure leaves purchaseInfo null, which the first
    		// check below handles.
    		if (orderData != null) {
    			this.purchaseInfo = new AbnormalOrder(orderData);
    			
    			try {
    				BillStep step = new BillStep(this.purchaseInfo.id, this.purchaseInfo.serial, 1, 
    						"start bill activity(" + this + ") success", 6, getString(R.string.step_6));
    				StepSendThread.enqueue(step);
    			} catch (Exception e) {
    				Log.e(LOG_TAG, "add step:", e);
    			} 
    		}
    	} catch (JSONException e) {
    		Log.e(LOG_TAG, "orderData:", e);
    	}
		
		// Checked in order: missing order (-1), serial not 24 characters (-14), no network (-2);
		// only when all pass is the order saved and the worker started, otherwise the screen stays
		// on the error.
		if (this.purchaseInfo == null) {
			try {
				String errorMessage = "Purchase information lost!";
				showError(errorMessage);
				JSONObject json = new JSONObject();
				this.purchaseInfo = new AbnormalOrder(json.toString());
				sendErrorMessage(this.purchaseInfo, -1,  errorMessage);
				
				try {
					BillStep step = new BillStep(-1L, "", -1, 
							"order information lost", 7, getString(R.string.step_7));
					StepSendThread.enqueue(step);
				} catch (Exception e) {
					Log.e(LOG_TAG, "add step:", e);
				} 
				
			} catch (JSONException e) {
				Log.e(LOG_TAG, "ClientPurchaseInfo:", e);
			}
		}else if(this.purchaseInfo.serial.length() != 24){
			showError(getString(R.string.order_id_error, this.purchaseInfo.serial));
			sendErrorMessage(this.purchaseInfo, -14, 
					getString(R.string.order_id_error, this.purchaseInfo.serial));
			
			try {
				BillStep step = new BillStep(this.purchaseInfo.id, this.purchaseInfo.serial, -14, 
						"error order id", 8, getString(R.string.step_8));
				StepSendThread.enqueue(step);
			} catch (Exception e) {
				Log.e(LOG_TAG, "add step:", e);
			} 
			
		}else if(!PhoneUtils.isNetworkAvailable(getApplicationContext())){
			showError(getString(R.string.text_no_internet));
			sendErrorMessage(this.purchaseInfo, -2, 
					getString(R.string.text_no_internet));
		}else{
			// The order is saved before the worker thread starts.
			this.app.saveOrder(this.purchaseInfo);
			this.workerThread = new Thread(new DispatchTask(this, 5));
			this.workerThread.start();
		}
	}
	
	public final synchronized void showError(String errorMsg){
		if (this.messageHandler != null){
			Message msg = new Message();
			// Kind 2 hides the loading layout as well as setting the text, unlike kind 1 from
			// showStatus.
			msg.what = 2;
			msg.getData().putString("msg", errorMsg);
			this.messageHandler.sendMessage(msg);
		}else{
			Log.e(LOG_TAG, "mHandler is null, errorMsg " + errorMsg);
		}
	}
	
	
	public final void showStatus(String msg){
		if (this.messageHandler != null){
			Message message = new Message();
			message.what = 1;
			message.getData().putString("msg", msg);
			this.messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * The screen's messages (its d_2 handler, kind 25): 1 a status text, 2 an error, 3 the pay
	 * server check; a reachable server starts billing, an unreachable one is an error (-12).
	 */
	public final void handleBillMessage(Message msg){
		switch (msg.what){
		case 1:
			this.errorMessageView.setText(msg.getData().getString("msg"));
			break;
		case 2:
			this.loadingLayout.setVisibility(View.GONE);
			this.errorMessageView.setText(msg.getData().getString("msg"));
			break;
		case 3:
			if (msg.getData().getBoolean("server_accessibility")){
				initBilling(this);
			}else{
				String error = getString(R.string.Failed_to_enter_database);
				showError(error);
				sendErrorMessage(this.purchaseInfo, -12, error);
			}
			break;
		}
	}

	public static void initBilling(ActivityBill target){
		try{
			ServerConnectThread.CONNECT_LOCK.lock();
			// lockHeld is set only after lock() returns, so an exception before that point leaves
			// onDestroy from unlocking.
			target.lockHeld = true;

			target.abnormalOrders = new HashMap();
			AbnormalOrder abnormalClientPurcInfo = target.app.getFailureOrder();
			// a pending abnormal order is reported to the server instead of starting billing
			if (abnormalClientPurcInfo != null){
				Log.i(LOG_TAG, "abnormal order: " + abnormalClientPurcInfo.toString());
				
				try {
					BillStep step = new BillStep(abnormalClientPurcInfo.id, abnormalClientPurcInfo.serial, 1, 
							"handle abnormal order: " + abnormalClientPurcInfo.toString(), 
							10, target.getString(R.string.step_10));
					StepSendThread.enqueue(step);
				} catch (Exception e) {
					Log.e(LOG_TAG, "add step:", e);
				} 
				
				// Stored under the order's type, so a second order of the same type would replace
				// the first.
				target.abnormalOrders.put(abnormalClientPurcInfo.type, abnormalClientPurcInfo);

				String msg = target.getString(R.string.processing_exception_orders);
				// The status text goes through a kind-2 DispatchTask posted to the main looper.
				new Handler(Looper.getMainLooper()).post(new billing.DispatchTask(target, 2, msg));

				try {
					BillStep step = new BillStep(abnormalClientPurcInfo.id, abnormalClientPurcInfo.serial, 1, 
							"add abnormal order into our server",
							11, target.getString(R.string.step_11));
					StepSendThread.enqueue(step);
				} catch (Exception e) {
					Log.e(LOG_TAG, "add step:", e);
				} 
				
    			// The thread gets the notify URL derived from the order and the order's string as
    			// content; the return skips building the billing client, while the lock stays
    			// held.
    			String connectSource = ServerConnectThread.notifyUrl(abnormalClientPurcInfo);
    			
    			String content = abnormalClientPurcInfo.toString();
    			
    			ServerConnectThread connectThread = new ServerConnectThread(connectSource, content);
        		connectThread.activity = target;
    			connectThread.start();
    			return;
			}
			
			try {
				BillStep step = new BillStep(target.purchaseInfo.id,
						target.purchaseInfo.serial,
						1, "start connect google service", 12,
						target.getString(R.string.step_12));
				StepSendThread.enqueue(step);
			} catch (Exception e) {
				Log.e(LOG_TAG, "add step:", e);
			}
			
			// The new manager is stored in billingManager before its client is built.
			c_2 manager = new c_2();
			manager.j = target;
			manager.k = target.billingListener;
			target.billingManager = manager;
			if (manager.i == null) {
				g_2 clientBuilder = new g_2(target.getApplicationContext());
				// The client comes from a builder given the application context, a BuilderConfig
				// of kind 4 and the manager; f is then called on it with a kind-7 ComponentHolder.
				clientBuilder.a = new BuilderConfig(4);
				clientBuilder.c = manager;
				a_2 client = clientBuilder.a();
				manager.i = client;
				client.f(new ComponentHolder(manager, 7));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "initComp:" , e);
        	String errMsg = e.getMessage();
        	target.showError(errMsg);
		}
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// A duplicate instance skips both the flag reset and the destroy step.
		if (!this.duplicateStart){
			activityRunning = false;
			try {
				AbnormalOrder info = this.purchaseInfo;
				if (info != null) {
					BillStep step = new BillStep(info.id,
							info.serial, 2,
							"Activity(" + this +") onDestroy()", 29,
							getString(R.string.step_29));
					StepSendThread.enqueue(step);
				}else{
					// Without an order, the destroy step is sent with id 0 and serial "0".
					BillStep step = new BillStep(0L, "0",
							2,
							"Activity(" + this +") onDestroy()", 29,
							getString(R.string.step_29));
					StepSendThread.enqueue(step);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "add step:", e);
			}
		}
		
		// Cleared first, so later showError or showStatus calls do not post to this destroyed
		// screen.
		this.messageHandler = null;
		
		if (this.lockHeld){
			try{
				ServerConnectThread.CONNECT_LOCK.unlock();
			}catch (Exception e) {
				Log.e(LOG_TAG, "unlock:", e);
			}
		}
		Thread worker = this.workerThread;
		if (worker != null){
			worker.interrupt();
			this.workerThread = null;
		}
		c_2 manager = this.billingManager;
		if (manager != null){
			manager.f();
		}
    }

	@Override
	public final void onPause() {
		super.onPause();
		// The window is hidden while paused and shown again in onResume.
		setVisible(false);
	}

	@Override
	public final void onResume() {
		super.onResume();
		setVisible(true);
	}
	
	@Override
	public final void onStop() {
		super.onStop();
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back ends the screen and returns true so the key is consumed.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}
}
