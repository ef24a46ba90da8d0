package com.lornevan.totalcontrol.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import app.comm.ControlSocket;
import app.model.Packet;

import com.lornevan.totalcontrol.Tap;
import com.lornevan.totalcontrol.ap.activity.InputMethodActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Issue 7: the input-method guides tell the PC 1154 once the app's IME becomes the default. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class ImeScreensTest {
    private static final String SIGMA = "com.lornevan.totalcontrol/.ap.service.SigmaIME";
    private MaApplication app;
    private ControlSocket socket;

    @Before
    public void enableSigma() {
        app = (MaApplication) RuntimeEnvironment.getApplication();
        MaApplication.controlSocket = null;
        socket = ControlSocket.getInstance(app, null);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo("com.lornevan.totalcontrol", "com.lornevan.totalcontrol.ap.service.SigmaIME", "Sigma", null)));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "other/.Ime");
    }

    private void becomeDefaultAndResume(ActivityController<?> screen) {
        socket.sendQueue.clear();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, SIGMA);
        screen.pause().resume();
        Packet ready = socket.sendQueue.poll();
        assertEquals(1154, ready.command);
    }

    @Test
    public void dialogStartedByStartDialogSends1154() {
        InputMethodDialog.startDialog(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        becomeDefaultAndResume(Robolectric.buildActivity(InputMethodDialog.class, started).setup());
    }

    @Test
    public void setupWizardOpensTheInputSettingsThenSends1154() {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> sigma = imm.getEnabledInputMethodList();
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.emptyList());
        ActivityController<InputMethodActivity> screen = Robolectric.buildActivity(InputMethodActivity.class).setup();
        Tap.on(screen.get().settingsButton);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        shadowOf(imm).setEnabledInputMethodInfoList(sigma);
        becomeDefaultAndResume(screen);
    }
}
