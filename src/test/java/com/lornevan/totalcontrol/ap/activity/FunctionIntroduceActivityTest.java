package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionIntroduceActivityTest {

    @Test
    public void clearsTheLoginFlagsAndGoesOnAfterThreeSeconds() {
        FunctionIntroduceActivity a = Robolectric.buildActivity(FunctionIntroduceActivity.class).setup().get();
        SharedPreferences prefs = a.getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("first_login", true));
        assertFalse(prefs.getBoolean("update_login", true));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(a).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ContainerActivityGroup.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
