package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {

    private static String text(Class<? extends Activity> page) {
        ViewGroup content = Robolectric.buildActivity(page).setup().get().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    @Test
    public void eachStaticPageShowsItsText() {
        assertTrue(text(WifiClosedActivity.class).contains("Wi-Fi"));
        assertTrue(text(ActivityWifiConnectInvalid.class).contains("Wi-Fi"));
        assertTrue(text(WarringFirewallOpenActivity.class).contains("firewall"));
        assertTrue(text(DifferentIpAdressTipActivity.class).contains("IP address"));
    }
}
