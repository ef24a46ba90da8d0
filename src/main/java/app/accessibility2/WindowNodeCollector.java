/*
 * Sorts each visited node by its screen bounds. A node lying wholly inside primaryBounds is
 * wrapped into primaryNodes, and otherwise one inside secondaryBounds goes into secondaryNodes, so
 * primary wins when both contain it. matches returns true for every node, and isFinished always
 * returns false. The constructor creates neither list, so callers must assign one before matching
 * any node that falls inside the corresponding non-null bounds.
 */
package app.accessibility2;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

public final class WindowNodeCollector extends NodeQuery {
    public ArrayList primaryNodes;
    public ArrayList secondaryNodes;
    public Rect primaryBounds;
    public Rect secondaryBounds;
    public AccessibilityNodeInfo node;

    @Override
    public final boolean matches(final AccessibilityNodeInfo accessibilityNodeInfo) {
        final Rect rect = new Rect();
        accessibilityNodeInfo.getBoundsInScreen(rect);
        final UiNode uiNode = new UiNode(accessibilityNodeInfo);
        if (this.primaryBounds != null && this.primaryBounds.contains(rect)) {
            this.primaryNodes.add(uiNode);
        } else if (this.secondaryBounds != null && this.secondaryBounds.contains(rect)) {
            this.secondaryNodes.add(uiNode);
        }
        return true;
    }
    public WindowNodeCollector(final int n) {
        super(n);
    }
    @Override
    public final boolean isFinished() {
        return false;
    }
    @Override
    public final AccessibilityNodeInfo getNode() {
        return this.node;
    }
}
