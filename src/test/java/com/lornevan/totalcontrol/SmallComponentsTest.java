package com.lornevan.totalcontrol;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.lornevan.totalcontrol.activity.bc.BroadcastBootReceiver;
import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;
import com.lornevan.totalcontrol.aidl.IMEInterface;
import com.lornevan.totalcontrol.aidl.SigmaInputIMEAIDLService;
import com.lornevan.totalcontrol.provider.MyContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the receivers, the activation provider and the IME binder service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmallComponentsTest {

    @Test
    public void bootStartsServicesAndNotifiesShutdownClearsFlag() {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what the application start asked for
        }
        new BroadcastBootReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals("com.lornevan.totalcontrol.USBService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("com.lornevan.totalcontrol.ap.service.DaemonService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(12));

        app.getSharedPreferences("ap_preferences", 0).edit().putInt("send_notification", 1).commit();
        new BroadcastBootReceiver().onReceive(app, new Intent("android.intent.action.ACTION_SHUTDOWN"));
        assertEquals(0, app.getSharedPreferences("ap_preferences", 0).getInt("send_notification", -1));
    }

    @Test
    public void autoConnectBeaconAlarmStartsAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        new BroadcastStatic().onReceive(app, new Intent("broadcast.action.start.autoconnect"));
        assertEquals(BroadcastStatic.AUTOCONNECT_INTERVAL_MS, shadowOf(alarms).getNextScheduledAlarm().interval);
        new BroadcastStatic().onReceive(app, new Intent("broadcast.action.stop.autoconnect"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void activationProviderKeepsRecords() {
        MyContentProvider provider = Robolectric.setupContentProvider(MyContentProvider.class, "com.lornevan.totalcontrol.provider");
        ContentValues values = new ContentValues();
        values.put("key", "activation");
        values.put("value", "abc");
        Uri uri = provider.insert(MyContentProvider.activationUri, values);
        assertEquals("content://com.lornevan.totalcontrol.provider/activation_info/1", uri.toString());
        try (Cursor cursor = provider.query(MyContentProvider.activationUri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("abc", cursor.getString(cursor.getColumnIndex("value")));
        }
    }

    @Test
    public void imeServiceHandsOutItsBinder() throws Exception {
        IBinder binder = Robolectric.buildService(SigmaInputIMEAIDLService.class).create().get().onBind(new Intent());
        assertEquals(IMEInterface.DESCRIPTOR, binder.getInterfaceDescriptor());
    }
}
