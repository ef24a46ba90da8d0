package com.lornevan.totalcontrol.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.DownloadManager;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import app.audio.RecoveryWorkerThread;
import app.comm.ControlSocket;
import app.model.Packet;
import billing.DispatchTask;
import lock.LockManager;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.ActivityEmptyForSkip;
import com.lornevan.totalcontrol.ap.activity.ActivitySetStreamVolume;
import com.lornevan.totalcontrol.root.MaApplication;

import java.time.Duration;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 7: the small screens, each started as its starter starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class SmallScreensTest {

    @Test
    public void recoveryToastShowsItsContentAndCloses() {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        RecoveryWorkerThread worker = new RecoveryWorkerThread();
        worker.payload = app;
        new DispatchTask(worker, 1, "restored").run();
        Intent started = shadowOf(app).getNextStartedActivity();
        DialogToast toast = Robolectric.buildActivity(DialogToast.class, started).setup().get();
        assertEquals("restored", ((TextView) toast.findViewById(R.id.content)).getText().toString());
        toast.findViewById(R.id.btn_close).performClick();
        assertTrue(toast.isFinishing());
    }

    @Test
    public void volumeSetterAppliesItsExtras() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ActivitySetStreamVolume.class)
                .putExtra("KEY_STREAM", AudioManager.STREAM_MUSIC).putExtra("KEY_INDEX", 3).putExtra("KEY_FLAGS", 0);
        Robolectric.buildActivity(ActivitySetStreamVolume.class, intent).setup();
        assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void emptyHelperWakesTheWaitingCaller() throws Exception {
        final boolean[] woke = {false};
        Thread waiter = new Thread(() -> {
            synchronized (LockManager.emptySkipLock) {
                try {
                    LockManager.emptySkipLock.wait(3000);
                    woke[0] = true;
                } catch (InterruptedException ignored) {
                }
            }
        });
        long start = System.currentTimeMillis();
        synchronized (LockManager.emptySkipLock) {
            waiter.start();
        }
        Thread.sleep(200);
        Robolectric.buildActivity(ActivityEmptyForSkip.class).setup();
        waiter.join(4000);
        assertTrue(woke[0] && System.currentTimeMillis() - start < 2500);
    }

    @Test
    public void downloadConfirmHandsTheUrlToDownloadManager() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DialogDownloadApp.class).putExtra("url", "http://127.0.0.1/app.apk");
        DialogDownloadApp dialog = Robolectric.buildActivity(DialogDownloadApp.class, intent).setup().get();
        dialog.findViewById(R.id.btn_ok).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://127.0.0.1/app.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void configuredToastClosesAfterFourSeconds() {
        InputMethodHasConfToastDialog toast = Robolectric.buildActivity(InputMethodHasConfToastDialog.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertTrue(!toast.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(toast.isFinishing());
    }

    @Test
    public void switchingToAouAsksThePcWith1211Mode2() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        MaApplication.controlSocket = null;
        ControlSocket socket = ControlSocket.getInstance(app, null);
        DialogSwitchMode dialog = Robolectric.buildActivity(DialogSwitchMode.class,
                new Intent(app, DialogSwitchMode.class).putExtra("mode", 1)).setup().get();
        dialog.findViewById(R.id.switch_aai_mode).performClick();
        Intent confirm = shadowOf(dialog).getNextStartedActivity();
        DialogSwitchModeConfirm sure = Robolectric.buildActivity(DialogSwitchModeConfirm.class, confirm).setup().get();
        socket.sendQueue.clear();
        sure.findViewById(R.id.btn_ok).performClick();
        Packet ask = socket.sendQueue.poll();
        assertEquals(1211, ask.command);
        String json = URLDecoder.decode(new String(ask.payload, 4, ask.payload.length - 4, "UTF-8"), "UTF-8");
        assertEquals(2, new JSONObject(json).getInt("mode"));
    }

    @Test
    public void loginSendsTheAccountToTheNativeProcess() throws Exception {
        try (stubs.MobileServer.NativeProcess nativeProcess = new stubs.MobileServer.NativeProcess(4, 4)) {
            LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
            ((TextView) login.findViewById(R.id.accout)).setText("user 1");
            ((TextView) login.findViewById(R.id.password)).setText("secret");
            login.findViewById(R.id.btn_ok).performClick();
            for (int i = 0; i < 50 && nativeProcess.received.isEmpty(); i++) {
                Thread.sleep(100);
            }
            synchronized (nativeProcess.received) {
                assertEquals("[login:user+1]", nativeProcess.received.toString());
            }
        }
    }
}
