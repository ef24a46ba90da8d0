package com.lornevan.totalcontrol.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.time.Duration;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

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

		// The service connects to the bonded device of that name, and to none when a later name is not bonded.
		BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(speaker).setName("Speaker");
		shadowOf(adapter).setBondedDevices(Collections.singleton(speaker));
		ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(speaker, service.get().targetDevice);
		service.withIntent(new Intent().putExtra("name", "Car")).startCommand(0, 2);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertNull(service.get().targetDevice);
	}
}
