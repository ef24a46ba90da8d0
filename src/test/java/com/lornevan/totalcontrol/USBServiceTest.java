package com.lornevan.totalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;

import app.callbacks.UsbLinkTestBase;

import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

/** USBService in the foreground, its receivers, and a connection that succeeds and then breaks. */
public class USBServiceTest extends UsbLinkTestBase {

    @Test
    public void runsInTheForegroundAndFollowsTheConnection() throws Exception {
        assertEquals(15, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(ContainerActivityGroup.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        List<BroadcastReceiver> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receivers.add(w.getBroadcastReceiver());
        }
        assertTrue(receivers.contains(service.toolReceiver));
        assertTrue(receivers.contains(service.dynamicReceiver));
        assertTrue(receivers.contains(service.apkInstalledReceiver));

        helper.send(104, 5, null);
        new JSONArray(new String(reply(108).payload));
        reply(156);
        assertEquals(4, broadcast("broadcast.change.interface").getIntExtra("key", 0));

        helper.send(129, 0, null);
        broadcast("broadcast.action.finish");
    }
}
