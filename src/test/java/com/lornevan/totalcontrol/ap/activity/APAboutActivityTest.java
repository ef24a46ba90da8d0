package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lornevan.totalcontrol.R;

import app.config.RuntimeConfig;
import app.device.PhoneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APAboutActivityTest {

    @Test
    public void mailsFromItsLinksAndThreeQuickTapsToggleDebug() throws Exception {
        APAboutActivity a = Robolectric.buildActivity(APAboutActivity.class).setup().get();
        assertEquals(View.GONE, a.connectModelView.getVisibility());

        a.emailLayout.performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{a.getString(R.string.text_email_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        boolean debug = RuntimeConfig.debugEnabled;
        View icon = a.findViewById(R.id.icon_sigma);
        icon.performClick();
        icon.performClick();
        assertEquals(debug, RuntimeConfig.debugEnabled);
        icon.performClick();
        assertNotEquals(debug, RuntimeConfig.debugEnabled);
        // The new value is kept in the agent's ma.conf (off the main thread).
        String kept = String.valueOf(RuntimeConfig.debugEnabled);
        for (int i = 0; i < 100 && !kept.equals(PhoneUtils.loadPropertyFromFile("test", RuntimeConfig.confPath, "DEBUG")); i++) {
            Thread.sleep(20);
        }
        assertEquals(kept, PhoneUtils.loadPropertyFromFile("test", RuntimeConfig.confPath, "DEBUG"));
        RuntimeConfig.debugEnabled = debug;
    }
}
