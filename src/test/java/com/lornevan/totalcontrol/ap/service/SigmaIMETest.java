package com.lornevan.totalcontrol.ap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.comm.ControlSocket;
import app.comm.Peer;
import app.comm.TcpComServer;
import app.model.Packet;

import com.lornevan.totalcontrol.root.MaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The app's input method and its state pump (TaskThread kind 5) to the PC and the AAI. */
@RunWith(RobolectricTestRunner.class)
public class SigmaIMETest {

    /** A control socket another test left running holds the fixed ports. */
    @Before
    public void stopLeftovers() throws Exception {
        Peer.stop(MaApplication.controlSocket);
    }

    /** The IME with a focused field. */
    public static class FocusedIME extends SigmaIME {
        static InputConnection field;

        @Override
        public InputConnection getCurrentInputConnection() {
            return field;
        }
    }

    @Test
    public void pcTextReachesTheFieldAndTheShownStateReachesTheAai() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        EditText edit = new EditText(app);
        FocusedIME.field = edit.onCreateInputConnection(new EditorInfo());
        ControlSocket control = new ControlSocket(app, null);
        MaApplication.controlSocket = control;
        control.controlThread = new TcpComServer(app);
        control.controlThread.start();
        ServiceController<FocusedIME> service = Robolectric.buildService(FocusedIME.class).create();
        try (Peer aai = Peer.connect(11029)) {
            aai.send(0, 0, "{\"product_id\":7}");
            for (int i = 0; i < 100 && control.controlThread.currentChannel == null; i++) Thread.sleep(20);

            app.sendBroadcast(new Intent("sigma.ime.text").setPackage(app.getPackageName()).putExtra("ime.key", "héllo"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("héllo", edit.getText().toString());

            service.get().onWindowShown();
            Packet state = aai.read();
            assertEquals(2, state.command);
            assertTrue(Peer.json(state).getBoolean("is_show"));
            Packet toPc = control.sendQueue.poll(3, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(SigmaIME.CMD_IME_STATE, toPc.command);
        } finally {
            service.destroy();
            control.controlThread.serverChannel.close();
            MaApplication.controlSocket = null;
        }
    }
}
