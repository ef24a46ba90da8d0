package app.accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

/** Collects the scrollable nodes of the windows, top to bottom. */
public final class ScrollableNodeFilter extends NodeQuery {
    public ArrayList nodes;

    public ScrollableNodeFilter(int kind) {
        super(kind);
    }

    @Override
    public boolean matches(AccessibilityNodeInfo node) {
        return node.isScrollable();
    }

    @Override
    public void onFinish(ArrayList found) {
        Selector2.sortByYX(found);
        nodes.addAll(found);
    }
}
