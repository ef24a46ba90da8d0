package com.lornevan.totalcontrol.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lornevan.totalcontrol.root.MaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import projection.ProjectionServerConnection;

/** The consent screen hands its result to the foreground service, which passes it on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceProjectionTest {

    @Test
    public void consentReachesTheProjectionServerThroughTheForegroundService() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        ProjectionConsentActivity.request(app, 2);
        Intent ask = shadowOf(app).getNextStartedActivity();
        Activity consent = Robolectric.buildActivity(ProjectionConsentActivity.class, ask).setup().get();
        ShadowActivity shadow = shadowOf(consent);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(2, capture.requestCode);
        Intent grant = new Intent("grant");
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, grant);

        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !ServiceProjection.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals(ServiceProjection.class.getName(), start.getComponent().getClassName());
        ServiceProjection service = Robolectric.buildService(ServiceProjection.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(app.getPackageName());
        assertEquals("Casting screen", channel.getName().toString());
        ProjectionServerConnection psc = ProjectionServerConnection.getInstance(app);
        assertEquals(2, psc.requestCode);
        assertEquals(Activity.RESULT_OK, psc.resultCode);
        assertEquals("grant", psc.resultIntent.getAction());
    }
}
