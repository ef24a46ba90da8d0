package com.lornevan.totalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;

import app.config.RuntimeConfig;
import app.util.ServiceHelper;

import c.i.a.d0.PrefKeys;
import c.i.a.g0.CompatUtils;
import c.i.a.g0.DeviceUtils;

import com.lornevan.totalcontrol.ap.service.LockScreen;
import com.lornevan.totalcontrol.conf.STConfCreatorActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.MobileServer.NativeProcess;

@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class MobileAgentActivityTest {

    /** The controller edition, which the application reads at start (README). */
    @BeforeClass
    public static void controllerEdition() {
        System.setProperty("tc.edition", "1");
    }

    @After
    public void reset() {
        CompatUtils.edition = 0;
        MobileAgentActivity.loggedIn = false;
        MobileAgentActivity.adminComponent = null;
    }

    @Test
    public void showsTheDeviceGoesHomeAfterTimeoutAndSavesTheNetworkSettings() {
        Intent start = new Intent().putExtra("timeout", "3");
        MobileAgentActivity a = Robolectric.buildActivity(MobileAgentActivity.class, start).setup().get();
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, a.androidVersionView.getText().toString());
        // device admin is asked for until granted
        Intent admin = shadowOf(a).getNextStartedActivity();
        while (admin != null && !DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(admin.getAction())) {
            admin = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(admin);
        ComponentName lockScreen = admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(LockScreen.class.getName(), lockScreen.getClassName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(100, menu.getItem(0).getOrder());
        a.onOptionsItemSelected(menu.getItem(0));
        EditText ip = a.networkSetDialog.findViewById(R.id.ip);
        EditText port = a.networkSetDialog.findViewById(R.id.port);
        ip.setText("127.0.0.1");
        port.setText("11005");
        Tap.on(a.networkSetDialog.findViewById(R.id.btn_ok));
        assertEquals("127.0.0.1", DeviceUtils.getConfigValue("t", PrefKeys.PREFERENCE_NTC_CFG_FILE, "CTL_TOHOST"));
        assertEquals("11005", DeviceUtils.getConfigValue("t", PrefKeys.PREFERENCE_NTC_CFG_FILE, "CTL_TOPORT"));
    }

    @Test
    public void aLoginThenTheConfEntryOpensTheEditorWhoseSaveReachesTheNativeProcess() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.prefs.edit().putString("enter_account", "admin")
                .putString("enter_password", ServiceHelper.hashPassword("pw")).commit();
        File conf = new File(RuntimeConfig.path("/data/data/com.lornevan.totalcontrol/fbconf/default.fb.conf"));
        conf.getParentFile().mkdirs();
        new File(conf.getParentFile(), new com.lornevan.totalcontrol.util.ConfigNameProvider().getFileName()).delete();
        try (FileWriter w = new FileWriter(conf)) {
            w.write("BITS_PER_PIXEL=16\nALPHA_LENGTH=0\nRED_OFFSET=11\nGREEN_OFFSET=5\nBLUE_OFFSET=0\n"
                    + "XRES=480\nYRES=800\nXRES_VIRTUAL=480\nYRES_VIRTUAL=1600\nLINE_LENGTH=960\nTOUCHMODE=0\n");
        }
        MobileAgentActivity a = Robolectric.buildActivity(MobileAgentActivity.class).setup().get();

        Tap.on(a.configLayout);
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) auth.findViewById(R.id.accout)).setText("admin");
        ((EditText) auth.findViewById(R.id.password)).setText("pw");
        Tap.on(auth.findViewById(R.id.btn_ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MobileAgentActivity.loggedIn);
        Intent editor = shadowOf(a).getNextStartedActivity();
        while (!STConfCreatorActivity.class.getName().equals(editor.getComponent().getClassName())) {
            editor = shadowOf(a).getNextStartedActivity();
        }

        try (NativeProcess stand = new NativeProcess(1, 1)) {
            STConfCreatorActivity s = Robolectric.buildActivity(STConfCreatorActivity.class, editor).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Button name2 = s.findViewById(R.id.name2_button);
            assertEquals("RGB565", name2.getText().toString());
            s.findViewById(R.id.bt_set_save1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog upload = ShadowAlertDialog.getLatestAlertDialog();
            upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String save = stand.await("save:", 5000);
            assertEquals("save:/data/data/com.lornevan.totalcontrol/fbconf/"
                    + new com.lornevan.totalcontrol.util.ConfigNameProvider().getFileName(), save);
        }
    }
}
