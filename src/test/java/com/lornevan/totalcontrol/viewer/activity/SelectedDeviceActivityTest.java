package com.lornevan.totalcontrol.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckedTextView;

import androidx.emoji2.text.ViewerSelection;

import app.model.DeviceInfo;
import app.model.Packet;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import viewer.socket.ConnectionManager;
import viewer.socket.ControlSocketServer;

/** The device list shows the selection, follows its refresh, and sends the chosen device. */
@RunWith(RobolectricTestRunner.class)
public class SelectedDeviceActivityTest {

	private ControlSocketServer started;

	@After
	public void restore() {
		ConnectionManager.getInstance(null).controlServer = started;
		ConnectionManager.getInstance(null).selectionInfo = null;
	}

	static ViewerSelection selection(String current, String... serials) {
		ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		for (String serial : serials) {
			DeviceInfo device = new DeviceInfo();
			device.serialNumber = serial;
			device.name = "name-" + serial;
			devices.add(device);
		}
		ViewerSelection info = new ViewerSelection();
		info.currentDevice = current;
		info.devices = devices;
		info.groups = new ArrayList();
		return info;
	}

	@Test
	public void theListFollowsTheSelectionAndAClickSendsTheDevice() throws Exception {
		ConnectionManager manager = ConnectionManager.getInstance(RuntimeEnvironment.getApplication());
		started = manager.controlServer;
		ControlSocketServer server = new ControlSocketServer(RuntimeEnvironment.getApplication());
		manager.controlServer = server;
		manager.selectionInfo = selection("B", "A", "B");

		SelectedDeviceActivity screen = Robolectric.buildActivity(SelectedDeviceActivity.class).setup().get();
		assertEquals(screen, server.deviceListener);
		assertEquals(2, screen.deviceListView.getAdapter().getCount());
		CheckedTextView row = (CheckedTextView) screen.deviceListView.getAdapter().getView(1, null, screen.deviceListView);
		assertEquals("name-B", row.getText().toString());
		assertTrue(row.isChecked());

		manager.selectionInfo = selection("A", "A", "B", "C");
		screen.deviceHandler.sendEmptyMessage(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, screen.deviceListView.getAdapter().getCount());

		screen.deviceListView.performItemClick(screen.deviceListView.getAdapter().getView(2, null, screen.deviceListView), 2, 2);
		Packet chosen = server.commandQueue.poll();
		assertEquals(2002, chosen.command);
		assertEquals("C", RenderSurfaceActivityTest.json(chosen).getString("currentDevice"));
		assertTrue(screen.isFinishing());
	}
}
