package com.lornevan.totalcontrol.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import app.util.ServiceHelper;

import c.i.a.y.DatabaseHelper;

import com.lornevan.totalcontrol.MobileAgentActivity;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.Tap;
import com.lornevan.totalcontrol.root.MaApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class LoginAndCoordinateTest {

    @Test
    public void registerStoresTheAccountAndALaterLoginOpensTheAgentScreen() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        LoginAuthenticationActivity r = Robolectric.buildActivity(LoginAuthenticationActivity.class).setup().get();
        assertTrue(r.registerMode);
        r.accountInput.setText("admin");
        r.passwordInput.setText("pw");
        r.passwordConfirmInput.setText("pw");
        Tap.on(r.okButton);
        Intent agent = shadowOf(r).getNextStartedActivity();
        assertEquals(MobileAgentActivity.class.getName(), agent.getComponent().getClassName());
        assertEquals(ServiceHelper.hashPassword("pw"), app.prefs.getString("enter_password", ""));

        LoginAuthenticationActivity l = Robolectric.buildActivity(LoginAuthenticationActivity.class).setup().get();
        l.accountInput.setText("admin");
        l.passwordInput.setText("wrong");
        Tap.on(l.okButton);
        assertNull(shadowOf(l).getNextStartedActivity());
        assertEquals(l.getString(R.string.text_enter_account_or_password_error), ShadowToast.getTextOfLatestToast());
        l.passwordInput.setText("pw");
        Tap.on(l.okButton);
        assertTrue(shadowOf(l).getNextStartedActivity().getBooleanExtra("enter", false));
    }

    @Test
    public void theCoordinateViewerListsPrefsAndTablesAndRefreshesOnBroadUpdate() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        app.prefs.edit().putString("longitude", "113.9").commit();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        ContentValues policy = new ContentValues();
        policy.put("content", "fence-1");
        db.openDatabase().insert("policy", null, policy);
        ViewCoordinateActivity a = Robolectric.buildActivity(ViewCoordinateActivity.class).setup().get();
        assertTrue(a.policyInfoText.getText().toString().contains("content=fence-1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("longitude:113.9", a.lngText.getText().toString());

        ContentValues event = new ContentValues();
        event.put("content", "entered");
        db.openDatabase().insert("event", null, event);
        a.sendBroadcast(new Intent("broad_update"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.eventListText.getText().toString().contains("content=entered"));
    }
}
