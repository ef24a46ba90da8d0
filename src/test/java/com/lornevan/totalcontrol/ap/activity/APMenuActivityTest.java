package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.conf.ScreenConfigManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APMenuActivityTest {

    private static APMenuActivity menu(int key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), APMenuActivity.class).putExtra("key", key);
        return Robolectric.buildActivity(APMenuActivity.class, intent).setup().get();
    }

    @Test
    public void aboutOpensTheAboutPageAndRestoreDeletesTheDeviceConfig() throws Exception {
        APMenuActivity about = menu(24);
        about.findViewById(R.id.lin_1).performClick();
        assertEquals(APAboutActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertEquals(210, shadowOf(about).getResultCode());
        assertTrue(about.isFinishing());

        File config = new ScreenConfigManager(new Handler(Looper.getMainLooper())).conf.file();
        config.getParentFile().mkdirs();
        config.createNewFile();
        APMenuActivity restore = menu(25);
        restore.findViewById(R.id.lin_1).performClick();
        assertFalse(config.exists());
        assertEquals(210, shadowOf(restore).getResultCode());
    }
}
