package app.accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Matches scrollable nodes while walking up from a node. strict also requires the node to be
 * visible to the user; the first match finishes the walk.
 */
public final class MatchOptions extends NodeQuery {
    public boolean strict = true;
    public boolean found;

    public MatchOptions(int kind) {
        super(kind);
    }

    @Override
    public boolean matches(AccessibilityNodeInfo node) {
        if (node.isScrollable() && (!strict || node.isVisibleToUser())) {
            found = true;
        }
        return found;
    }

    @Override
    public boolean isFinished() {
        return found;
    }
}
