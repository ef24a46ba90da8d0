package com.lornevan.totalcontrol.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlueToothReceiverTest {

	private Intent change(String state) {
		return new Intent("ChangeBlueTooth").setPackage("com.lornevan.totalcontrol")
				.putExtra("bluetooth_state", state).putExtra("bluetooth_name", "Speaker");
	}

	@Test
	public void offDisablesTheAdapterAndOnStartsTheService() {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		app.sendBroadcast(change("OFF"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(adapter.isEnabled());

		app.sendBroadcast(change("on"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The application starts its own services too; the receiver's is among them.
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && !BluetoothService.class.getName().equals(started.getComponent().getClassName()));
		assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
		assertEquals("Speaker", started.getStringExtra("name"));
	}
}
