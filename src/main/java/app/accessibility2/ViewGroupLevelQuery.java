package app.accessibility2;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Walks up from a node and stops at the level-th ancestor that is a view group: a node with
 * children whose width is at least selector:viewGroupWidthRatio percent of the screen width, or
 * the topmost ancestor.
 */
public final class ViewGroupLevelQuery extends NodeQuery {
    public static int widthRatio = 85;
    public final int level;
    public int found;
    public UiNode group;

    public ViewGroupLevelQuery(int level) {
        super(0);
        this.level = level;
    }

    @Override
    public boolean matches(AccessibilityNodeInfo node) {
        if (node.getChildCount() == 0) {
            return false;
        }
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        boolean wide = rect.width() * 100 >= DeviceHelper.screenWidth * widthRatio;
        if (wide || node.getParent() == null) {
            found++;
            group = new UiNode(node);
            return found >= level;
        }
        return false;
    }

    @Override
    public boolean isFinished() {
        return found >= level;
    }
}
