package app.accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

/** A visitor for Selector2.collectNodes / countAncestors. store is the Selector2 whose windows are walked, or null. */
public abstract class NodeQuery {
    public final int kind;
    public Object store;

    public NodeQuery(int kind) {
        this.kind = kind;
    }

    public boolean matches(AccessibilityNodeInfo node) {
        return false;
    }

    public boolean isFinished() {
        return false;
    }

    /** A node whose subtree is not descended into, or null. */
    public AccessibilityNodeInfo getNode() {
        return null;
    }

    /** Group queries also walk children not visible to the user. */
    public boolean isGroup() {
        return false;
    }

    public void onFinish(ArrayList nodes) {
    }
}
