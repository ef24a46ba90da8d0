package app.comm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.model.Packet;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.dialog.ConnectRequest;
import com.lornevan.totalcontrol.root.MaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 7: packet 1210 on the control socket opens ConnectRequest, whose refusal answers 1210/-1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class ConnectRequestTest {

    @Test
    public void incomingConnectionIsRefusedWith1210Minus1() throws Exception {
        MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
        MaApplication.controlSocket = null;
        ControlSocket socket = ControlSocket.getInstance(app, null);
        socket.handleCommand(null, new Packet(null, 1210, 0));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectRequest.class.getName(), started.getComponent().getClassName());

        ConnectRequest dialog = Robolectric.buildActivity(ConnectRequest.class, started).setup().get();
        socket.sendQueue.clear();
        dialog.findViewById(R.id.request_refuse).performClick();
        Packet answer = socket.sendQueue.poll();
        assertEquals(1210, answer.command);
        assertEquals(-1, answer.subReserved);
        assertEquals(-1, app.prefs.getInt("CONNECT_STATUS", 0));
    }
}
