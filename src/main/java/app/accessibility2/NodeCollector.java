package app.accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

/** Collects every node of a subtree, in walk order. */
public final class NodeCollector extends NodeQuery {
    public ArrayList nodes;

    public NodeCollector(int kind) {
        super(kind);
    }

    @Override
    public boolean matches(AccessibilityNodeInfo node) {
        return true;
    }

    @Override
    public void onFinish(ArrayList nodes) {
        this.nodes = nodes;
    }
}
