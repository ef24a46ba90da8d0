package app.callbacks;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.accessibility.AccessibilityUtils;
import app.config.RuntimeConfig;
import app.model.Packet;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.root.MaApplication;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.MobileServer.NativeHelper;

/**
 * Starts USBService as the application starts it, with the native-helper stand-in bound on the
 * native port, and waits for the heartbeat that shows the UDP command port is listening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public abstract class UsbLinkTestBase {
    protected MaApplication app;
    protected NativeHelper helper;
    protected ServiceController<USBService> controller;
    protected USBService service;

    @Before
    public void startService() throws Exception {
        app = (MaApplication) RuntimeEnvironment.getApplication();
        ProtocolHandler.instance = null;
        helper = new NativeHelper(RuntimeConfig.inputPort);
        beforeStart();
        controller = Robolectric.buildService(USBService.class).create();
        service = controller.get();
        assertNotNull("heartbeat 105", helper.await(105, 5000));
    }

    /** Sets the stand-in up before the service starts. */
    protected void beforeStart() {
    }

    @After
    public void stopService() throws InterruptedException {
        if (controller != null) {
            Thread watch = service.watchThread;
            controller.destroy();
            watch.join(5000);
        }
        if (helper != null) {
            helper.close();
        }
    }

    protected Packet reply(int command) throws InterruptedException {
        Packet p = helper.await(command, 5000);
        assertNotNull("reply " + command, p);
        return p;
    }

    /** Waits up to 8 s for a broadcast with this action. */
    protected Intent broadcast(String action) throws InterruptedException {
        for (int i = 0; i < 80; i++) {
            List<Intent> sent;
            try {
                sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
            } catch (ConcurrentModificationException e) {
                continue;
            }
            for (Intent intent : sent) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(100);
        }
        fail("no broadcast " + action);
        return null;
    }

    protected static byte[] join(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    protected static byte[] lengthAndText(String text) {
        return join(AccessibilityUtils.intToBytes(text.getBytes().length), text.getBytes());
    }
}
