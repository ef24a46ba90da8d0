package scroll;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lornevan.uiautomator.bootstrap.Logger;

/**
 * The script engine's looper thread: window changes (what 3) and background queries run here,
 * off the socket and event threads; what 1 and 2 are the looper self-test messages.
 */
public final class MainThread {
    public static Handler handler;
    public static Looper looper;
    public static Thread thread;
    public static boolean running;

    public static synchronized void start() {
        if (running && thread != null) {
            return;
        }
        final Object ready = new Object();
        running = true;
        thread = new Thread("ScriptMainThread") {
            @Override
            public void run() {
                Looper.prepare();
                synchronized (ready) {
                    looper = Looper.myLooper();
                    handler = new Handler(looper) {
                        @Override
                        public void handleMessage(Message msg) {
                            MainThread.handleMessage(msg);
                        }
                    };
                    ready.notifyAll();
                }
                Looper.loop();
                running = false;
            }
        };
        thread.setDaemon(true);
        synchronized (ready) {
            thread.start();
            while (handler == null || handler.getLooper() != looper || looper == null) {
                try {
                    ready.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public static void sendMessage(int what, String text) {
        start();
        handler.sendMessage(handler.obtainMessage(what, text));
    }

    /** Hands a window-changed node (kind 3) to the looper thread. */
    public static void dispatchNode(int kind, AccessibilityNodeInfo node) {
        start();
        handler.sendMessage(handler.obtainMessage(kind, node));
    }

    static void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
            case 2:
                Logger.info("Looper message " + msg.what + ": " + msg.obj);
                break;
            case 3: {
                AccessibilityNodeInfo node = (AccessibilityNodeInfo) msg.obj;
                CharSequence pkg = node.getPackageName();
                if (pkg != null) {
                    AccessibilityEventHandler.onWindowChanged(pkg.toString());
                }
                break;
            }
            default:
                break;
        }
    }
}
