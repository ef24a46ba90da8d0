/*
 * Diagnostic screen that shows the stored coordinates, distance and offset radii from the app
 * preferences, along with the rows of the policy, event and event-state tables. Policies are read
 * only once, in onCreate. The preference fields and the two event tables are refreshed by a
 * main-looper handler that first fires after half a second and then reschedules itself every ten
 * seconds. They are also refreshed whenever a broad_update broadcast arrives. Leaving the screen
 * stops the timer and finishes the activity, and onDestroy unregisters the receiver.
 */
package com.lornevan.totalcontrol.mm.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import c.i.a.y.DatabaseHelper;
import c.i.a.y.EventDao;
import c.i.a.y.EventStateDao;
import c.i.a.y.PolicyDao;

import com.lornevan.totalcontrol.MobileAgentActivity;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/** 查看坐标 */
public class ViewCoordinateActivity extends BaseActivity {
	public Handler refreshHandler;
	public TextView updateTimeText;
	public TextView lngText;
	public TextView latText;
	public TextView distanceText;
	public TextView offsetText;
	public TextView manualOffsetText;
	public TextView policyInfoText;
	public TextView eventListText;
	public TextView eventStateText;
	public BroadcastDynamic dynamicReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewNoTitle(R.layout.view_coodinate);
		updateTimeText = (TextView) findViewById(R.id.update_time);
		lngText = (TextView) findViewById(R.id.lng);
		latText = (TextView) findViewById(R.id.lat);
		offsetText = (TextView) findViewById(R.id.offset);
		manualOffsetText = (TextView) findViewById(R.id.manual_offset);
		distanceText = (TextView) findViewById(R.id.distance);
		policyInfoText = (TextView) findViewById(R.id.policy_info);
		eventListText = (TextView) findViewById(R.id.event_list);
		eventStateText = (TextView) findViewById(R.id.event_state);
		// Each message calls refreshViews and then queues the next message with what set to 1,
		// forming a loop. The loop runs until onPause removes the pending message.
		refreshHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				refreshViews();
				refreshHandler.sendEmptyMessageDelayed(1, 10000);
			}
		};
		// The first refresh is delayed by 500 ms. Until then the text views show their layout
		// values.
		refreshHandler.sendEmptyMessageDelayed(1, 500);
		dynamicReceiver = new BroadcastDynamic();
		IntentFilter filter = new IntentFilter();
		filter.addAction("broad_update");
		// The receiver stays registered from here until onDestroy.
		registerReceiver(dynamicReceiver, filter);
		PolicyDao policyDao = PolicyDao.getInstance(DatabaseHelper.getInstance(this));
		// A query with all-null arguments returns every column of every policy row, and each row
		// is converted by cursorToValues before the cursor is closed.
		Cursor cursor = policyDao.dbHelper.openDatabase().query("policy", null, null, null, null, null, null, null);
		List<ContentValues> policyCvs;
		if (cursor != null) {
			policyCvs = new ArrayList<>();
			while (cursor.moveToNext()) {
				policyCvs.add(policyDao.cursorToValues(cursor));
			}
			cursor.close();
		} else {
			policyCvs = null;
		}
		// With a null cursor or no rows, the policy text keeps its layout value.
		if (policyCvs != null && policyCvs.size() > 0) {
			String policyResult = "";
			for (ContentValues policy : policyCvs) {
				// Each list uses its own separator marker after every row: ## for policies, ** for
				// events and @@ for event states.
				policyResult += policy.toString() + "\n##";
			}
			policyInfoText.setText(policyResult);
		}
	}

	/**
	 * Each preference is read with an empty default, so a missing key shows only its label, for
	 * example "latitude:". When an event table returns null or no rows, the previous text stays in
	 * place rather than being cleared.
	 */
	public void refreshViews() {
		updateTimeText.setText("update time:"
				+ app.prefs.getString("coordinate_updata_time", ""));
		lngText.setText("longitude:"
				+ app.prefs.getString("longitude", ""));
		latText.setText("latitude:"
				+ app.prefs.getString("latitude", ""));
		distanceText.setText("distance:"
				+ app.prefs.getString("distance", ""));
		offsetText.setText("offset radius:"
				+ app.prefs.getString("offset_radius", ""));
		manualOffsetText
				.setText("manual offset radius:"
						+ app.prefs.getString("manual_offset_radius", ""));
		// queryAll returning null is handled the same way as an empty list.
		List<ContentValues> eventList = EventDao.getInstance(DatabaseHelper.getInstance(this)).queryAll();
		if (eventList != null && eventList.size() > 0) {
			String result = "";
			for (ContentValues event : eventList) {
				result += event.toString() + "\n**";
			}
			eventListText.setText(result);
		}

		List<ContentValues> eventStateList = EventStateDao
				.getInstance(DatabaseHelper.getInstance(this)).queryAll();
		if (eventStateList != null && eventStateList.size() > 0) {
			String result = "";
			for (ContentValues event : eventStateList) {
				result += event.toString() + "\n@@";
			}
			eventStateText.setText(result);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The unregister call is wrapped so that any exception from it does not escape onDestroy.
		try {
			unregisterReceiver(dynamicReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	public void onPause() {
		// Queued refresh messages are removed before the handler reference is dropped, so no timed
		// refresh runs after this point.
		refreshHandler.removeMessages(1);
		refreshHandler = null;
		MobileAgentActivity.loggedIn = true;
		super.onPause();
		// Calling finish in onPause closes this screen whenever it loses the foreground, so it is
		// never resumed with its timer stopped.
		finish();
	}

	/**
	 * Each broad_update broadcast triggers an immediate refresh. This works independently of the
	 * ten-second timer and still runs after onPause until the receiver is unregistered.
	 */
	public class BroadcastDynamic extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("--------------", "___________________________________");
			refreshViews();
		}
	}

}
