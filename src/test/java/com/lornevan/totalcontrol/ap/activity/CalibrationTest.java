package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.config.RuntimeConfig;

import com.lornevan.totalcontrol.Tap;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.util.ConfigNameProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.MobileServer.NativeProcess;

@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class CalibrationTest {

    private static String touchMode(String dir) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(RuntimeConfig.path(dir), new ConfigNameProvider().getFileName()))) {
            p.load(in);
        }
        return p.getProperty("TOUCHMODE");
    }

    @Test
    public void theTouchModeChoiceGoesToBothFbconfFilesAndOpensTheCalibrations() throws Exception {
        new File(RuntimeConfig.path("/data/local/tmp/tc")).mkdirs();
        CalibrationTypeActivity a = Robolectric.buildActivity(CalibrationTypeActivity.class).setup().get();
        // first run: event driver (3)
        assertTrue(a.event_driver.isChecked());
        assertEquals("3", touchMode("/data/data/com.lornevan.totalcontrol/fbconf"));

        Tap.on(a.touch_model);
        assertFalse(a.event_driver.isChecked());
        assertFalse(a.input_calibration.isEnabled());
        assertEquals("2", touchMode("/data/data/com.lornevan.totalcontrol/fbconf"));
        assertEquals("2", touchMode("/data/local/tmp/tc/fbconf"));

        Tap.on(a.event_driver);
        Tap.on(a.input_calibration);
        assertEquals(DragFaceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Tap.on(a.findViewById(com.lornevan.totalcontrol.R.id.btn_display_clibration));
        assertEquals(DisplayCalibrationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoCalibrationAsksTheNativeProcessAndItsBroadcastEnablesTheButtonAgain() throws Exception {
        try (NativeProcess stand = new NativeProcess(1, 1)) {
            DisplayCalibrationActivity d = Robolectric.buildActivity(DisplayCalibrationActivity.class).setup().get();
            Tap.on(d.autoCalibrationButton);
            assertFalse(d.autoCalibrationButton.isEnabled());
            assertNotNull(stand.await("auto_calibration", 5000));
            d.sendBroadcast(new Intent(DisplayCalibrationActivity.ACTION_AUTO_CALIBRATION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(d.autoCalibrationButton.isEnabled());
        }
    }
}
