package projection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import app.config.PhoneInfoUtil;

import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The default-SMS request (kinds 3 and 4, the way PhoneInfoUtil posts them). */
@RunWith(RobolectricTestRunner.class)
public class ShellCommandTaskTest {

    @Test
    public void kindThreeNamesThisPackageAndKindFourTheSavedDefault() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        new ShellCommandTask(app, 3).run();
        Intent named = shadowOf(app).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, named.getAction());
        assertEquals(app.getPackageName(), named.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        app.getSharedPreferences("sigmaBackup", Context.MODE_PRIVATE).edit().putString("defaultSmsApp", "com.example.sms").commit();
        new ShellCommandTask(app, 4).run();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, back.getAction());
        assertEquals("com.example.sms", back.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // With the main screen in front PhoneInfoUtil asks at once.
        ContainerActivityGroup.isActivityResumed = true;
        try {
            PhoneInfoUtil.restoreDefaultSmsApp(app);
        } finally {
            ContainerActivityGroup.isActivityResumed = false;
        }
        assertEquals("com.example.sms", shadowOf(app).getNextStartedActivity().getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }
}
