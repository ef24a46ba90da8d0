package app.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.comm.ControlSocket;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.root.MaApplication;

import java.time.Duration;

import org.junit.Test;

/** The main handler resends the saved input method to the native process until 311 confirms it. */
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
}
