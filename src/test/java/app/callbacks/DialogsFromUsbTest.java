package app.callbacks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.model.Packet;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.ConnectRequestDialog;
import com.lornevan.totalcontrol.ap.activity.LocationActivity;
import com.lornevan.totalcontrol.ap.activity.ShareImgActivity;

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
}
