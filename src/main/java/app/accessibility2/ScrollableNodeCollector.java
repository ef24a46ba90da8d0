package app.accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

/** Collects the nodes inside a scrollable container, the container itself left out. */
public final class ScrollableNodeCollector extends NodeQuery {
    public ArrayList nodes;

    public ScrollableNodeCollector(int kind) {
        super(kind);
    }

    @Override
    public boolean matches(AccessibilityNodeInfo node) {
        return !node.isScrollable();
    }

    @Override
    public void onFinish(ArrayList found) {
        nodes.addAll(found);
    }
}
