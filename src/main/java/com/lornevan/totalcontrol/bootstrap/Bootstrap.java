package com.lornevan.totalcontrol.bootstrap;

import com.lornevan.uiautomator.bootstrap.ClientSocketThread;
import com.lornevan.uiautomator.bootstrap.SocketServer;

import app.accessibility2.DeviceHelper;

/**
 * Instrumentation mode: the class that "am instrument -e class ...Bootstrap" (the
 * uiAutomationChecker:startInstrumentCommand setting) runs in the test package. It serves scripts
 * through UiAutomation until the peer sends {"cmd":"shutdown"}, and keeps the Mobile Server client
 * (ClientSocketThread mode 0, 127.0.0.1:11026) running meanwhile.
 */
public class Bootstrap {

    public void testRunServer() throws Exception {
        DeviceHelper.getInstance();
        SocketServer server = SocketServer.start(null, SocketServer.PORT);
        ClientSocketThread ms = ClientSocketThread.getInstance();
        ms.start();
        server.acceptThread.join();
        ms.stopped = true;
        ms.interrupt();
        ms.closeConnection();
    }
}
