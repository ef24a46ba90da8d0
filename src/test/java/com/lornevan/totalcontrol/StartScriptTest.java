package com.lornevan.totalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.ConnectException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.comm.Peer;

import com.lornevan.totalcontrol.thirdpart.TDC.CaptureActivity;
import com.lornevan.uiautomator.bootstrap.SocketServer;

/**
 * The README's start, then a PC-side peer on the script engine (11028), served by the "Script
 * control" accessibility service: it reads the main screen's tab labels and ids, the groups of an
 * "||" query, opens the Wi-Fi tab and reads it, then opens the scanner from the Scan tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = HostScreen.Automation.class)
public class StartScriptTest {
    Peer peer;

    @BeforeClass
    public static void startMobileServer() {
        Start.startMobileServer();
    }

    @AfterClass
    public static void stopMobileServer() throws Exception {
        Start.stopMobileServer();
    }

    /** The answer's value; the main looper turns meanwhile. */
    Object value(String script) throws Exception {
        peer.send(0, 0, new JSONObject().put("cmd", "action").put("params", new JSONObject().put("script", script)).toString());
        while (peer.socket.getInputStream().available() == 0) {
            Start.idle(20);
        }
        JSONObject answer = Peer.json(peer.read());
        assertEquals(answer.toString(), 0, answer.getInt("status"));
        return answer.getJSONObject("value").get("retval");
    }

    @Test
    public void aPeerReadsTheMainScreenAndOpensTheWiFiTab() throws Exception {
        new Start().start();
        for (int i = 0; peer == null; i++) {
            try {
                peer = new Peer(SocketServer.PORT);
            } catch (ConnectException e) {
                if (i > 400) {
                    throw e;
                }
                Start.idle(50);
            }
        }
        peer.send(0, 0, "{\"product_id\":7}");
        assertEquals(System.getProperty("start.instrument") == null, SocketServer.isATS());
        assertEquals("[\"USB\",\"Wi-Fi\",\"Viewer\",\"Scan\",\"Remote\"]",
                value("getText('+R:.tv_usb||R:.tv_tcp||R:.tv_viewer||R:.tv_scan||R:.tv_remote')").toString());
        assertEquals("R:.tv_tcp", value("getUniqQuery('+T:Wi-Fi')"));
        JSONArray groups = (JSONArray) value("getNodes('+T:USB||T:Wi-Fi');test:getMatchList()");
        assertEquals(2, groups.length());
        assertTrue(groups.getJSONArray(1).getString(0).contains("value: Wi-Fi"));
        assertEquals(true, value("click('+T:Wi-Fi')"));
        Start.idle(500);
        // The tab's own title (its content differs with the host's network: addresses or "off").
        String wifi = RuntimeEnvironment.getApplication().getString(R.string.text_connect_model_wifi);
        assertTrue(value("getText('+R:.wifi_text')").toString().contains(wifi));

        // The Scan tab opens the scanner: the start gave the camera leave, as the user would.
        assertEquals(true, value("click('+T:Scan')"));
        Start.idle(500);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(CaptureActivity.class.getName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }
}
