package app.callbacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.accessibility.AccessibilityUtils;
import app.device.DeviceUtil;
import app.model.Packet;

import com.lornevan.totalcontrol.activity.dialog.ConnectRequestDialog;
import com.lornevan.totalcontrol.root.MaApplication;

import org.json.JSONObject;
import org.junit.Test;

/** The PC's commands over the native helper's UDP link, answered on the native path. */
public class UsbCommandHandlerTest extends UsbLinkTestBase {

    @Test
    public void serialRequestIsAnsweredWithTheSerial() throws Exception {
        helper.send(284, 0, null);
        assertArrayEquals(lengthAndText(DeviceUtil.loadSerialNumber()), reply(285).payload);
    }

    @Test
    public void screenSizeRequestIsAnsweredWithWidthAndHeight() throws Exception {
        helper.send(286, 0, null);
        String[] size = DeviceUtil.getScreenSizeText(app).split(":");
        assertArrayEquals(join(AccessibilityUtils.intToBytes(8), AccessibilityUtils.intToBytes(Integer.parseInt(size[0])),
                AccessibilityUtils.intToBytes(Integer.parseInt(size[1]))), reply(287).payload);
    }

    @Test
    public void confirmationRequestAfterNewModeAsksForPasswordOrShowsTheDialog() throws Exception {
        MaApplication.setSocketMode(0);
        app.prefs.edit().putInt("check_password", 1).commit();
        helper.send(157, 0, AccessibilityUtils.shortToBytes((short) 1));
        helper.send(240, 0, null);
        assertEquals(1, reply(241).subReserved);

        helper.received.clear();
        app.prefs.edit().putInt("check_password", 0).commit();
        helper.send(240, 0, null);
        assertEquals(0, reply(241).subReserved);
        reply(266);
        Intent dialog = null;
        for (int i = 0; i < 50 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ConnectRequestDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals((short) 1, dialog.getShortExtra("new.connect.mode", (short) 0));
    }

    @Test
    public void establishedAndReleasedConnectionSwitchTheScreens() throws Exception {
        helper.send(159, 0, null);
        reply(160);
        reply(129);
        broadcast("BROADCAST_TCP_SKIP_TO_MAIN_ACTIVITY");
        broadcast("BROADCAST_WAIT_SKIP_TO_MAIN_ACTIVITY");

        helper.send(161, 0, null);
        reply(162);
        assertEquals(1, broadcast("broadcast.change.interface").getIntExtra("key", 0));
    }

    @Test
    public void shellCommandRepliesReachTheResultHandler() throws Exception {
        helper.send(134, 12, join(new byte[8], lengthAndText("done")));
        assertEquals("done", new JSONObject(new String(reply(218).payload)).getString("result"));
        helper.send(134, 10, new byte[12]);
        reply(184);
    }
}
