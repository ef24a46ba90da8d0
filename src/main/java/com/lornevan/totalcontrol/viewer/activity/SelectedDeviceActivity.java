package com.lornevan.totalcontrol.viewer.activity;

import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import adapter.DeviceListAdapter;

import androidx.appcompat.app.AppClickListener;
import androidx.appcompat.app.d_2;
import androidx.appcompat.widget.ViewerListClickListener;
import androidx.emoji2.text.ViewerSelection;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

import viewer.socket.ConnectionManager;
import viewer.socket.ControlSocketServer;

import java.util.ArrayList;

import app.viewer.listener.DeviceListListener;

/**
 * Lists the selection's devices. While alive, it is the control server's device listener, and
 * onDestroy unregisters it.
 */
public class SelectedDeviceActivity extends BaseActivity implements DeviceListListener {
	
	public ListView deviceListView;
	public DeviceListAdapter deviceAdapter;	
	public d_2 deviceHandler;

	public static final int DEFAULT_TYPE = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_device);
		findViewById(R.id.deviceBackBtn).setOnClickListener(new AppClickListener(this, 17));

		ControlSocketServer controlServer = ConnectionManager.getInstance(getApplicationContext()).controlServer;
		if (controlServer != null) {
			controlServer.deviceListener = this;
		}
		
		ViewerSelection selectionInfo = ConnectionManager.getInstance(getApplicationContext()).selectionInfo;
		// Without selectionInfo, deviceListView and deviceAdapter stay null and the list stays
		// empty.
		if (selectionInfo != null) {
			deviceListView = (ListView) findViewById(R.id.deviceListView);
	
			deviceAdapter = new DeviceListAdapter(this, (ArrayList) selectionInfo.devices, (String) selectionInfo.currentDevice, 0);
			deviceListView.setAdapter(deviceAdapter);
			deviceListView.setOnItemClickListener(new ViewerListClickListener(this, 3));
		}

		Looper mainLooper = Looper.getMainLooper();
		deviceHandler = new d_2(this, mainLooper, 14);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		ControlSocketServer controlServer = ConnectionManager.getInstance(getApplicationContext()).controlServer;
		if (controlServer != null) {
			controlServer.deviceListener = null;
		}
	}
}
