package projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The default-SMS request (kinds 3 and 4, the way PhoneInfoUtil posts them). */
@RunWith(RobolectricTestRunner.class)
public class ShellCommandTaskTest {

    @Test
    public void kindThreeNamesThisPackageAndKindFourDoesNot() {
        Application app = RuntimeEnvironment.getApplication();
        new ShellCommandTask(app, 3).run();
        Intent named = shadowOf(app).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, named.getAction());
        assertEquals(app.getPackageName(), named.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        new ShellCommandTask(app, 4).run();
        Intent plain = shadowOf(app).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, plain.getAction());
        assertFalse(plain.hasExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }
}
