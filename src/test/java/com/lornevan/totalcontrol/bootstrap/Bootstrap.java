package com.lornevan.totalcontrol.bootstrap;

import android.view.accessibility.AccessibilityEvent;

import com.lornevan.uiautomator.bootstrap.ClientSocketThread;
import com.lornevan.uiautomator.bootstrap.SocketServer;

import org.junit.Test;

import app.accessibility2.DeviceHelper;
import scroll.AccessibilityEventHandler;

/**
 * Instrumentation mode: the test class that "am instrument -e class ...Bootstrap" (the
 * uiAutomationChecker:startInstrumentCommand setting) runs in the test package with
 * AndroidJUnitRunner. It serves scripts through UiAutomation, whose events feed the engine, until
 * the peer sends {"cmd":"shutdown"}, and keeps the Mobile Server client (ClientSocketThread mode 0,
 * 127.0.0.1:11026) running meanwhile.
 */
public class Bootstrap {

    @Test
    public void testRunServer() throws Exception {
        DeviceHelper.getInstance();
        DeviceHelper.uiAutomation.setOnAccessibilityEventListener(
                event -> AccessibilityEventHandler.getInstance().enqueue(AccessibilityEvent.obtain(event)));
        SocketServer server = SocketServer.start(null, SocketServer.PORT);
        ClientSocketThread ms = ClientSocketThread.getInstance();
        ms.start();
        server.acceptThread.join();
        ms.stopped = true;
        ms.interrupt();
        ms.closeConnection();
    }
}
