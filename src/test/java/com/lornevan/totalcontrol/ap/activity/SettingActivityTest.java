package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.lornevan.totalcontrol.R;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.device.PhoneUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void switchesToPasswordSavesItAndOpensTheSettingsPages() throws Exception {
        new File(RuntimeConfig.path("/data/local/tmp/tc")).mkdirs();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, a.passwordInputPart.getVisibility());
        assertEquals(a.getString(R.string.off), ((TextView) a.findViewById(R.id.notification_enable_status)).getText().toString());

        a.findViewById(R.id.btn_security_password).performClick();
        assertEquals(1, a.preferences.getInt("check_password", 0));
        assertEquals(0, a.preferences.getInt("notify_confirm", 1));
        assertEquals(View.VISIBLE, a.passwordInputPart.getVisibility());

        // A typed password is stored, encrypted, where the shell side reads it.
        a.passwordInput.setText("secret7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("secret7", a.preferences.getString("original_password", ""));
        String cipher = DeviceUtil.toHex(DeviceUtil.encryptAes("secret7".getBytes("UTF-8"), DeviceUtil.keyBytes));
        assertEquals(cipher, PhoneUtils.loadPropertyFromFile("test", "/data/local/tmp/tc/ma.conf", "CIPHERTEXT"));

        a.findViewById(R.id.btn_accessibility).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.about).performClick();
        Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(APAboutActivity.class.getName(), about.getComponent().getClassName());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }
}
