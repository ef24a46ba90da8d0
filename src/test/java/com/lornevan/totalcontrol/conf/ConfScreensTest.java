package com.lornevan.totalcontrol.conf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.config.RuntimeConfig;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.Tap;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.util.ConfigNameProvider;
import com.lornevan.totalcontrol.util.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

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
    public void theEditorsScreenSaveAndItsKeysTabsSaveReachTheNativeProcess() throws Exception {
        File conf = new File(RuntimeConfig.path(ConfFile.DIR + "default.fb.conf"));
        conf.getParentFile().mkdirs();
        new File(conf.getParentFile(), new ConfigNameProvider().getFileName()).delete();
        try (FileWriter w = new FileWriter(conf)) {
            w.write("BITS_PER_PIXEL=16\nALPHA_LENGTH=0\nRED_OFFSET=11\nGREEN_OFFSET=5\nBLUE_OFFSET=0\n"
                    + "XRES=480\nYRES=800\nXRES_VIRTUAL=480\nYRES_VIRTUAL=1600\nLINE_LENGTH=960\nTOUCHMODE=0\n");
        }
        try (NativeProcess stand = new NativeProcess(1, 1)) {
            STConfCreatorActivity s = Robolectric.buildActivity(STConfCreatorActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // the screen tab is open first
            scrollToAndTap(s.findViewById(R.id.bt_set_save1));
            Tap.on(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals("save:" + ConfFile.DIR + new ConfigNameProvider().getFileName(), stand.await("save:", 5000));

            scrollToAndTap(s.findViewById(R.id.bt_key_conf));
            scrollToAndTap(s.findViewById(R.id.bt_set_save));
            Tap.on(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            String keys = "save:" + ConfFile.DIR + new DeviceInfo().getDeviceName() + ".key.conf";
            assertEquals(keys, stand.await(keys, 5000));
        }
    }

    /** The user scrolls the editor until the view is on the screen, then taps it. */
    private static void scrollToAndTap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Tap.on(view);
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
