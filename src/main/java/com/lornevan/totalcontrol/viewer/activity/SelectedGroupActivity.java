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

import org.json.JSONArray;

/**
 * Lists the selection's groups and registers itself on the control server as groupActivity. This
 * class resets that reference when it is destroyed.
 */
public class SelectedGroupActivity extends BaseActivity {

	public ListView groupListView;
	public DeviceListAdapter groupAdapter;
	public d_2 groupHandler;
	
	public static final int DEFAULT_TYPE = 0;
	
	public SelectedGroupActivity() {
		new JSONArray();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_group);
		findViewById(R.id.groupBackBtn).setOnClickListener (new AppClickListener(this, 18));
		
		ControlSocketServer controlServer = ConnectionManager.getInstance(getApplicationContext()).controlServer;
		if (controlServer != null) {
			controlServer.groupActivity = this;
		}
		
		ViewerSelection selectionInfo = ConnectionManager.getInstance(getApplicationContext()).selectionInfo;
		// Without selectionInfo, groupListView and groupAdapter stay null and the list stays
		// empty.
		if (selectionInfo != null) {
			groupListView = (ListView) findViewById(R.id.groupListView);
			groupAdapter = new DeviceListAdapter(this, (ArrayList) selectionInfo.groups, (String) selectionInfo.currentGroup, 1);
			groupListView.setAdapter(groupAdapter);
			groupListView.setOnItemClickListener(new ViewerListClickListener(this, 4));
		}
		
		Looper mainLooper = Looper.getMainLooper();
		groupHandler = new d_2(this, mainLooper, 15);
	}
	
	@Override
	public void onDestroy() {
		ControlSocketServer controlServer = ConnectionManager.getInstance(getApplicationContext()).controlServer;
		if (controlServer != null && controlServer.groupActivity == this) {
			controlServer.groupActivity = null;
		}
		super.onDestroy();
	}

}
