package com.lornevan.totalcontrol.conf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.config.RuntimeConfig;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.Tap;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.util.ConfigNameProvider;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.MobileServer.NativeProcess;

@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class ConfScreensTest {

    @Test
    public void fbConfWritesTheDetectedLayoutFromTheNativeDumps() throws Exception {
        File conf = new File(RuntimeConfig.path("/data/data/com.lornevan.totalcontrol/fbconf/"),
                new ConfigNameProvider().getFileName());
        conf.delete();
        // the device's own layout is 32 bit
        try (java.io.FileWriter w = new java.io.FileWriter(new File(conf.getParentFile(), "default.fb.conf"))) {
            w.write("BITS_PER_PIXEL=32\n");
        }
        ActivityController<FbConfActivity> c = Robolectric.buildActivity(FbConfActivity.class).setup();
        FbConfActivity a = c.get();
        try (NativeProcess stand = new NativeProcess(a.screenWidth, a.screenHeight)) {
            for (int i = 0; i < 200 && !a.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertTrue(a.isFinishing());
            assertEquals("dump:/data/data/com.lornevan.totalcontrol/YReverse.raw", stand.await("dump:/data/data/com.lornevan.totalcontrol/Y", 0));
        }
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(conf)) {
            p.load(in);
        }
        assertEquals("24", p.getProperty("ALPHA_OFFSET"));
        assertEquals("16", p.getProperty("RED_OFFSET"));
        assertEquals("8", p.getProperty("GREEN_OFFSET"));
        assertEquals("0", p.getProperty("BLUE_OFFSET"));
        assertEquals("0", p.getProperty("XREVERSE"));
        assertEquals("0", p.getProperty("YREVERSE"));
    }

    @Test
    public void menuAboutAndKeyMap() {
        MenuActivity m = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Tap.on(m.aboutLayout);
        assertEquals(120, shadowOf(m).getResultCode());
        assertEquals(AboutActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Tap.on(about.supportLayout);
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{about.getString(R.string.text_email_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        SystemKeyMapActivity keys = Robolectric.buildActivity(SystemKeyMapActivity.class).setup().get();
        TextView text = keys.keyMapValue;
        assertTrue(text.getText().length() > 0);
    }
}
