package com.lornevan.totalcontrol.ap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.Tap;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class GamesTest {

    /** Completes the one queued download: its file appears and DOWNLOAD_COMPLETE is sent. */
    private static Intent complete(long id) throws Exception {
        File apk = new File(ActivityGames.downloadPaths.get(id));
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        return install;
    }

    @Test
    public void theGameCentreConfirmsQueuesAndInstallsADownload() throws Exception {
        ActivityGames a = Robolectric.buildActivity(ActivityGames.class).setup().get();
        assertEquals("file:///android_asset/www/dist/index.html", shadowOf(a.webView).getLastLoadedUrl());
        shadowOf(a.webView).getDownloadListener().onDownloadStart("https://games.example/apk/sample-game.apk",
                "ua", "", "application/vnd.android.package-archive", 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        Tap.on(confirm.findViewById(R.id.game_apk_download_confirm));
        long id = ActivityGames.findDownloadIdByUrl(a, "https://games.example/apk/sample-game.apk");
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://games.example/apk/sample-game.apk",
                shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
        // On the index page back leaves the screen.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineTheRefreshTapShowsThePageOnceTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityGames a = Robolectric.buildActivity(ActivityGames.class).setup().get();
        assertEquals(View.VISIBLE, a.errorPage.getVisibility());
        assertEquals(View.GONE, a.webView.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        Tap.on(a.refreshButton);
        assertEquals(View.GONE, a.errorPage.getVisibility());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
    }

    @Test
    public void theDownloadScreenWorksWithoutUrlInfoAndInstallsAfterItFinished() throws Exception {
        // the host's public folders lie outside its external storage: put them together as on a phone
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        GameDownLoadActivity g = Robolectric.buildActivity(GameDownLoadActivity.class,
                new Intent()).setup().get();
        g.apkUrl = "https://games.example/apk/other.apk";
        Tap.on(g.confirmButton);
        assertTrue(g.isFinishing());
        long id = g.downloadUrls.keySet().iterator().next();
        assertTrue(ActivityGames.downloadPaths.get(id).startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
        complete(id);
    }

    @Test
    public void aTapOnTheDownloadNotificationReopensTheScreenForItsGame() throws Exception {
        String info = new JSONObject().put("apkName", "Space%20Race").put("apkUrl", "https://games.example/apk/space.apk")
                .put("apkPackageName", "example.space").put("iconUrl", "https://games.example/space.png")
                .put("tgVersion", "1").toString();
        GameDownLoadActivity g = Robolectric.buildActivity(GameDownLoadActivity.class,
                new Intent().putExtra("urlInfo", info)).setup().get();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info, shadowOf(g).getNextStartedActivity().getStringExtra("urlInfo"));
    }
}
