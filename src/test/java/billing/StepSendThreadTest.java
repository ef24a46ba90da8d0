package billing;

import static org.junit.Assert.assertEquals;

import app.order.BillStep;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PayServer;

@RunWith(RobolectricTestRunner.class)
public class StepSendThreadTest {

	@Test
	public void queuedStepsReachThePayServer() throws Exception {
		PayServer pay = new PayServer();
		pay.trustIt();
		pay.start(443);
		try {
			StepSendThread.enqueue(new BillStep(7L, "5f0c8a1e2b3d4c5e6f708192", 1, "start", 6, "Purchase screen started"));
			StepSendThread.enqueue(new BillStep(7L, "5f0c8a1e2b3d4c5e6f708192", 2, "close", 29, "Purchase screen closed"));
			long end = System.currentTimeMillis() + 5000;
			while (pay.steps.size() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertEquals(2, pay.steps.size());
			assertEquals(29, new JSONObject(pay.steps.get(1)).getInt("step"));
		} finally {
			pay.stop();
		}
	}
}
