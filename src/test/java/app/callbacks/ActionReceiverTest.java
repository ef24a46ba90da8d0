package app.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

/** The service's tool actions and the screen on/off receiver talk to the native process. */
public class ActionReceiverTest extends UsbLinkTestBase {

    @Test
    public void toolActionAndScreenEventsReachTheNativeProcess() throws Exception {
        app.sendBroadcast(new Intent("broadcast.action.modify.model").putExtra("model", 3).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, reply(242).subReserved);

        service.registerWakeUpReceiver2();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        reply(127);
        assertNotNull(helper.await(p -> p.command == 276 && p.subReserved == 1, 5000));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        reply(129);
    }
}
