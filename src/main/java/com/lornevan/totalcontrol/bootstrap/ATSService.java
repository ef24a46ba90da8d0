package com.lornevan.totalcontrol.bootstrap;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.lornevan.uiautomator.bootstrap.Logger;
import com.lornevan.uiautomator.bootstrap.SocketServer;

import scroll.AccessibilityEventHandler;

/**
 * The app's own accessibility service (ATS mode): once the user enables it, it starts the script
 * command server in the app process and feeds its events to the engine. It is the server's
 * launcher object: the context and the accessibility service the engine works through.
 */
public class ATSService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            SocketServer.start(this, SocketServer.PORT);
        } catch (Exception e) {
            Logger.error("ATS: cannot start the command server", e);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityEventHandler.getInstance().enqueue(AccessibilityEvent.obtain(event));
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SocketServer server = SocketServer.getSocketServer();
        if (server != null && SocketServer.getLauncherObject() == this) {
            server.exitLoop();
        }
        return super.onUnbind(intent);
    }

    public Context getContext() {
        return this;
    }

    public AccessibilityService getAccessibilityService() {
        return this;
    }
}
