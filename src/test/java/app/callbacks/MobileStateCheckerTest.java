package app.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lornevan.totalcontrol.root.MaApplication;

import org.junit.Test;

/** The poller asks the native process for the agent state (276) and follows its 277 answers. */
public class MobileStateCheckerTest extends UsbLinkTestBase {

    @Override
    protected void beforeStart() {
        helper.maStateOperation = 0;
    }

    @Test
    public void agentStateAnswersSetTheSocketModeAndTheListeners() throws Exception {
        broadcast("broadcast.action.register.sms.listener");
        assertEquals(3, MaApplication.socketModeLock.state);
        // The poller registers the wake receiver right after it sends the broadcast.
        for (int i = 0; i < 20 && service.wakeUpReceiver == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(service.wakeUpReceiver);

        helper.maStateOperation = -1;
        broadcast("broadcast.action.unregister.sms.listener");
        assertEquals(1, MaApplication.socketModeLock.state);
    }
}
