package scroll;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lornevan.uiautomator.bootstrap.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import app.accessibility2.Settings2;
import app.apps.AppControl;
import app.config.WorkerThread;
import app.net.MessageTask;

/**
 * Intake of accessibility events. Producers (the ATS service, the UiAutomation listener) enqueue;
 * a WorkerThread consumes pendingEvents and hands each one to onAccessibilityEvent. Window changes
 * send a "new package" event (2) to the PC, run the background queries of that package and serve
 * AppControl.forceStop's settings screen in ATS mode.
 */
public final class AccessibilityEventHandler {
    public static final ReentrantLock eventLock = new ReentrantLock();
    public static AccessibilityEventHandler instance;
    public static boolean enabled = false;
    public static boolean busy = false;
    public static String lastPackage;
    public final LinkedList pendingEvents = new LinkedList();
    public Thread consumer;

    public static synchronized AccessibilityEventHandler getInstance() {
        if (instance == null) {
            instance = new AccessibilityEventHandler();
        }
        return instance;
    }

    /** Turns intake on and starts the consumer thread once. */
    public synchronized void turnOn2() {
        enabled = true;
        if (consumer == null) {
            consumer = new WorkerThread(this, 5);
            consumer.setDaemon(true);
            consumer.start();
        }
    }

    public void enqueue(AccessibilityEvent event) {
        if (!enabled) {
            return;
        }
        synchronized (pendingEvents) {
            pendingEvents.add(event);
            pendingEvents.notifyAll();
        }
    }

    public static void onAccessibilityEvent(AccessibilityEvent event) {
        CharSequence pkg = event.getPackageName();
        if (pkg == null) {
            return;
        }
        int type = event.getEventType();
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            EventHandler.rootChanged = true;
            onWindowChanged(pkg.toString());
        } else if (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            runBackgroundQuery(pkg.toString());
        }
    }

    static void onWindowChanged(String pkg) {
        eventLock.lock();
        try {
            if (!pkg.equals(lastPackage)) {
                lastPackage = pkg;
                if ((Boolean) Settings2.getEntry("event:sendNewPackage").second) {
                    try {
                        UiHelper.sendEvent(2, new JSONObject().put("packageName", pkg));
                    } catch (JSONException e) {
                        // fixed key
                    }
                }
            }
        } finally {
            eventLock.unlock();
        }
        serveForceStop();
        runBackgroundQuery(pkg);
    }

    static void runBackgroundQuery(String pkg) {
        if (ElementRegistry.entries.containsKey(pkg)) {
            MainThread.start();
            MainThread.handler.post(new MessageTask(pkg, 2, null));
        }
    }

    /**
     * While AppControl.forceStop waits, presses the settings screen's "Force stop" button and then
     * the confirming "OK", and reports the result.
     */
    static void serveForceStop() {
        synchronized (AppControl.settingsWaiter) {
            if (AppControl.settingsWaiter.packageName == null) {
                return;
            }
            AccessibilityNodeInfo root = app.accessibility2.DeviceHelper.getActiveRootNode();
            if (root == null) {
                return;
            }
            // The button opens a confirmation dialog; its OK ends the wait.
            if (!clickText(root, "Force stop") && clickText(root, "OK")) {
                AppControl.settingsWaiter.resultReceived = true;
                AppControl.settingsWaiter.notifyAll();
            }
        }
    }

    static AccessibilityNodeInfo findText(AccessibilityNodeInfo root, String text) {
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
        for (AccessibilityNodeInfo node : nodes) {
            if (node.isEnabled() && node.getText() != null && node.getText().toString().equalsIgnoreCase(text)) {
                return node;
            }
        }
        return null;
    }

    static boolean clickText(AccessibilityNodeInfo root, String text) {
        AccessibilityNodeInfo node = findText(root, text);
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        if (node == null) {
            return false;
        }
        Logger.debug("forceStop: clicking " + text);
        return node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }
}
