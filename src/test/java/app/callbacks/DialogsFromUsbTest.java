package app.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import app.accessibility.AccessibilityUtils;
import app.comm.ControlSocket;

import app.model.Packet;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.ConnectRequestDialog;
import com.lornevan.totalcontrol.activity.dialog.DialogRequestUsageStatsPermission;
import com.lornevan.totalcontrol.ap.activity.RespondFinishActivity;
import com.lornevan.totalcontrol.ap.activity.LocationActivity;
import com.lornevan.totalcontrol.ap.activity.ShareImgActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Issue 7: the screens that the USB link opens, started as USBService starts them. */
public class DialogsFromUsbTest extends UsbLinkTestBase {

    private Intent nextActivity() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void refusingTheModeChangeAnswers158Minus1() throws Exception {
        service.showConnectRequestDialog(app, 1, (short) 2, (short) 1);
        ActivityController<ConnectRequestDialog> dialog =
                Robolectric.buildActivity(ConnectRequestDialog.class, nextActivity()).setup();
        dialog.get().findViewById(R.id.request_refuse).performClick();
        dialog.pause().stop().destroy();
        assertEquals(-1, reply(158).subReserved);
    }

    @Test
    public void aSecondRequestWhileOneShowsLeavesThatOneWaiting() throws Exception {
        service.showConnectRequestDialog(app, 1, (short) 2, (short) 1);
        Intent request = nextActivity();
        ActivityController<ConnectRequestDialog> first = Robolectric.buildActivity(ConnectRequestDialog.class, request).setup();
        Robolectric.buildActivity(ConnectRequestDialog.class, request).create().destroy();
        assertNull(helper.await(158, 500));
        assertSame(first.get(), ConnectRequestDialog.instance);
        first.get().findViewById(R.id.request_refuse).performClick();
        first.pause().stop().destroy();
    }

    @Test
    public void agreeingToTheConnectRequestAccepts158And241AndCloses() throws Exception {
        MaApplication.setSocketMode(0);
        helper.send(157, 0, AccessibilityUtils.shortToBytes((short) 1));
        helper.send(240, 0, null);
        reply(266);
        ActivityController<ConnectRequestDialog> dialog =
                Robolectric.buildActivity(ConnectRequestDialog.class, nextActivity()).setup();
        synchronized (helper.received) {
            helper.received.clear();
        }
        dialog.get().findViewById(R.id.request_agree).performClick();
        assertTrue(dialog.get().isFinishing());
        dialog.pause().stop().destroy();
        assertEquals(0, reply(158).subReserved);
        assertEquals(0, reply(241).subReserved);
        assertNull(helper.await(p -> p.command == 158 && p.subReserved == -1, 500));
    }

    @Test
    public void command110OpensTheLocateOverlay() throws Exception {
        Packet locate = new Packet(null, 110, 0);
        locate.reserved = 1;
        helper.send(locate);
        Intent started = nextActivity();
        assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(LocationActivity.class, started).setup();
        assertEquals(true, LocationActivity.isForeground);
    }

    @Test
    public void sharedTextIsKeptAndAnnouncedAs141() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");
        share.setPackage(app.getPackageName());
        assertEquals(ShareImgActivity.class.getName(),
                app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Robolectric.buildActivity(ShareImgActivity.class, share).setup();
        assertEquals("hi", app.tempPassword);
        assertEquals(2, new JSONObject(new String(reply(141).payload)).getInt("type_clipboread"));
    }

    @Test
    public void aSharedImageIsKeptWithTheNewestEarlierOne() throws Exception {
        File dir = new File(app.getCacheDir(), "shared_images");
        dir.mkdirs();
        File oldest = new File(dir, "a.png"), newer = new File(dir, "b.png"), image = new File(app.getFilesDir(), "c.png");
        for (File f : new File[] {oldest, newer, image}) {
            Files.write(f.toPath(), new byte[] {1});
        }
        oldest.setLastModified(1000);
        newer.setLastModified(2000);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        Robolectric.buildActivity(ShareImgActivity.class, share).setup();
        assertEquals(new File(dir, "c.png").getPath(), app.sessionToken);
        assertTrue(newer.exists() && !oldest.exists());
    }

    @Test
    public void usageAccessGrantIsReportedAs413And1070() throws Exception {
        DialogRequestUsageStatsPermission.isVisible = false;
        MaApplication.controlSocket = null;
        ControlSocket socket = ControlSocket.getInstance(app, null);
        ActivityController<DialogRequestUsageStatsPermission> guide =
                Robolectric.buildActivity(DialogRequestUsageStatsPermission.class).setup();
        guide.get().findViewById(R.id.btn_skip).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(guide.get()).getNextStartedActivityForResult().intent.getAction());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        socket.sendQueue.clear();
        guide.get().onActivityResult(1, 0, null);
        assertTrue(new String(reply(413).payload).contains("\"usage_state_permission\":true"));
        assertEquals(1070, socket.sendQueue.poll().command);
        assertTrue(guide.get().isFinishing());
    }

    @Test
    public void finishBroadcastsCloseTheGuideAndTheRespondPage() {
        DialogRequestUsageStatsPermission.isVisible = false;
        DialogRequestUsageStatsPermission guide = Robolectric.buildActivity(DialogRequestUsageStatsPermission.class).setup().get();
        RespondFinishActivity respond = Robolectric.buildActivity(RespondFinishActivity.class).setup().get();
        RespondFinishActivity resumed = Robolectric.buildActivity(RespondFinishActivity.class).setup().pause().resume().get();
        app.sendBroadcast(new Intent("broadcast.msg.finish").setPackage(app.getPackageName()));
        service.onConnectionBroken();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guide.isFinishing() && respond.isFinishing() && resumed.isFinishing());
    }
}
