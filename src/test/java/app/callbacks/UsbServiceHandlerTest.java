package app.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import app.comm.ControlSocket;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.root.MaApplication;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The main handler resends the saved input method to the native process until 311 confirms it; the
 * command handler reports usage access and the foreground app.
 */
public class UsbServiceHandlerTest extends UsbLinkTestBase {

    @Override
    protected void beforeStart() {
        helper.maStateOperation = 1;
    }

    @Test
    public void defaultInputMethodIsResentUntilConfirmed() throws Exception {
        ControlSocket.getInstance(app, null);
        for (int i = 0; i < 50 && MaApplication.socketModeLock.state != 2; i++) {
            Thread.sleep(100);
        }
        app.prefs.edit().putString("inputmethod_id", "pkg/.Ime").commit();
        USBService.imeSwitched = false;
        service.mainHandler.sendEmptyMessage(14);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pkg/.Ime", new String(reply(310).payload, 4, 8));

        helper.send(311, 0, null);
        for (int i = 0; i < 50 && !USBService.imeSwitched; i++) {
            Thread.sleep(100);
        }
        helper.received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(helper.await(310, 500));
    }

    @Test
    public void usageAccessAndTheForegroundAppAreReported() throws Exception {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.example.game").setFirstTimeStamp(System.currentTimeMillis() - 1000)
                        .setLastTimeStamp(System.currentTimeMillis()).setLastTimeUsed(System.currentTimeMillis()).build());
        helper.received.clear();
        service.commandHandler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new String(reply(413).payload).contains("\"usage_state_permission\":true"));
        assertTrue(new String(reply(108).payload).contains("com.example.game"));
    }
}
