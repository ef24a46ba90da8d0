package com.lornevan.totalcontrol.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.lornevan.totalcontrol.root.RootPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryActivityTest {

	@Test
	public void aFoundDeviceIsListedAndPickedIntoTheConfigFile() throws Exception {
		File conf = new File(RootPaths.CONFIG_PATH);
		conf.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(conf)) {
			w.write("CTL_TOPORT=11010\n");
		}
		BluetoothAdapter.getDefaultAdapter().enable();
		ActivityController<DiscoveryActivity> c = Robolectric.buildActivity(DiscoveryActivity.class).setup();
		DiscoveryActivity activity = c.get();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.stopped);
		assertEquals(1, activity.getListView().getCount());

		shadowOf(activity.getListView()).performItemClick(0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(device, shadowOf(activity).getResultIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(conf)) {
			p.load(in);
		}
		assertEquals("00:11:22:33:44:55", p.getProperty("BLUETOOTH"));
		assertEquals("11010", p.getProperty("CTL_TOPORT"));
	}
}
