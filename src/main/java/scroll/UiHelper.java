package scroll;

import com.lornevan.uiautomator.bootstrap.SocketServer;

import org.json.JSONObject;

/**
 * Request watchdog bookkeeping and events to the PC. A request has about 4500 ms from
 * timeoutThread; long commands restart that clock with startTimeout.
 */
public final class UiHelper {
    public static long timeoutThread = System.currentTimeMillis();
    public static long deadline;
    public static int depth;
    public static String lastError = "";

    public static synchronized void startTimeout() {
        depth++;
        timeoutThread = System.currentTimeMillis();
    }

    public static synchronized void stopTimeout() {
        if (depth > 0) {
            depth--;
        }
        timeoutThread = System.currentTimeMillis();
    }

    /** Gives the running request ms more; refused above 60 s unless force is set. */
    public static synchronized boolean requestTimeout(int ms, boolean force) {
        if (ms > 60000 && !force) {
            lastError = "Timeout too long";
            return false;
        }
        deadline = System.currentTimeMillis() + ms;
        timeoutThread = System.currentTimeMillis();
        return true;
    }

    /** Sends {"event":type,"value":data} to the connected peer; false with lastError when none is. */
    public static boolean sendEvent(int type, JSONObject data) {
        SocketServer server = SocketServer.getSocketServer();
        if (server == null) {
            lastError = "Command server is not running";
            return false;
        }
        if (!server.sendEvent(type, data)) {
            lastError = "No verified peer to send the event to";
            return false;
        }
        return true;
    }

    /** The colour a theme attribute of the context resolves to, or def when it is unset. */
    public static int resolveColor(android.content.Context context, int attr, int def) {
        android.util.TypedValue value = new android.util.TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return def;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** Mixes overlay into base by ratio (0 = base, 1 = overlay), channel by channel. */
    public static int blendColors(int base, float ratio, int overlay) {
        return androidx.core.graphics.ColorUtils.blendARGB(base, overlay, ratio);
    }
}
