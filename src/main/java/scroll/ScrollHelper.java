package scroll;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lornevan.uiautomator.bootstrap.SocketServer;

import java.util.List;

import app.accessibility2.ConfigKey;
import app.accessibility2.DeviceHelper;
import app.accessibility2.NodeCollector;
import app.accessibility2.Selector2;
import app.accessibility2.UiNode;

/**
 * Gestures and page scrolls. Swipes go through AccessibilityService.dispatchGesture in ATS mode
 * and UiDevice.swipe otherwise (a step is 5 ms); page scrolls use the accessibility scroll
 * actions of the largest scrollable node on screen, which report false at the edge.
 */
public final class ScrollHelper {
    public static ScrollHelper instance;
    public static String lastError = "";
    public static int maxSwipes = ConfigKey.NAVIGATION_MAX_SWIPES.getValue();
    public static Rect scrollBounds;
    public static UiNode scrollNode;

    public static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new ScrollHelper();
        }
    }

    /** Null with lastError when the gesture cannot be sent. */
    public static Boolean swipeInterpolated(Object unused, int x1, int y1, int x2, int y2, int steps) {
        if (steps <= 0) {
            lastError = "Invalid steps";
            return null;
        }
        if (SocketServer.isATS()) {
            AccessibilityService service = SocketServer.getLauncherObject().getAccessibilityService();
            Path path = new Path();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            GestureDescription gesture = new GestureDescription.Builder()
                    .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, steps * 5L)))
                    .build();
            return service.dispatchGesture(gesture, null, null);
        }
        return DeviceHelper.getUiDevice().swipe(x1, y1, x2, y2, steps);
    }

    /** dir 1 up, 2 down, 3 left, 4 right (the content moves that way), inside the node's bounds. */
    public static boolean swipeNode(UiNode node, int dir, int steps) {
        Rect r = node.getBounds();
        Boolean done;
        switch (dir) {
            case 1: done = swipeInterpolated(null, r.centerX(), r.bottom - 5, r.centerX(), r.top + 5, steps); break;
            case 2: done = swipeInterpolated(null, r.centerX(), r.top + 5, r.centerX(), r.bottom - 5, steps); break;
            case 3: done = swipeInterpolated(null, r.right - 5, r.centerY(), r.left + 5, r.centerY(), steps); break;
            default: done = swipeInterpolated(null, r.left + 5, r.centerY(), r.right - 5, r.centerY(), steps); break;
        }
        return done != null && done;
    }

    /** Finds the largest scrollable node on screen; without one the usable screen area is kept. */
    public static void updateScrollBounds() {
        NodeCollector collector = new NodeCollector(0);
        scrollNode = null;
        scrollBounds = new Rect(DeviceHelper.screenBounds);
        if (Selector2.collectNodes(collector, null) == -1) {
            return;
        }
        long best = -1;
        for (UiNode node : (List<UiNode>) collector.nodes) {
            if (node.node.isScrollable()) {
                Rect b = node.getBounds();
                long area = (long) b.width() * b.height();
                if (area > best) {
                    best = area;
                    scrollNode = node;
                    scrollBounds = b;
                }
            }
        }
    }

    /** dir 1 towards the top, 2 towards the bottom; null without a scrollable node, false at the edge. */
    public static Boolean swipeVertical(int dir, int step) {
        if (scrollNode == null) {
            updateScrollBounds();
        }
        if (scrollNode == null) {
            lastError = "No scrollable node found";
            return null;
        }
        return scrollNode.node.performAction(dir == 1 ? AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                : AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
    }

    /** 1 page up, 2 page down. */
    public static boolean performScrollAction(int type) {
        Boolean moved = swipeVertical(type == 1 ? 1 : 2, 0);
        return moved != null && moved;
    }
}
