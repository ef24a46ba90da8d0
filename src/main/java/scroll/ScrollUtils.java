package scroll;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility2.UiNode;

/** Accessibility-action scrolling of the list that holds a node. */
public final class ScrollUtils {
    public static String lastError = "";

    /** The node itself when scrollable, else its nearest scrollable ancestor, else null. */
    public static UiNode findScrollableNode2(UiNode node) {
        UiNode current = node;
        while (current != null) {
            if (current.node.isScrollable()) {
                return current;
            }
            current = current.getParent();
        }
        lastError = "Cannot find scrollable node";
        return null;
    }

    /** One scroll of the node's list: direction above 0 forward, else backward (ratio is informational). */
    public static Boolean performScroll(UiNode node, int direction, float ratio) {
        UiNode list = findScrollableNode2(node);
        if (list == null) {
            return null;
        }
        return list.node.performAction(direction > 0 ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    }

    /** True when the node lies inside its list; otherwise asks the list to show it. */
    public static Boolean scrollFullyVisible(UiNode node) {
        UiNode list = findScrollableNode2(node);
        Rect bounds = node.getBounds();
        if (list == null || list == node || list.getBounds().contains(bounds)) {
            return true;
        }
        return node.node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId());
    }

    /** Scrolls to the top (-1) or bottom (1) until the list stops moving. */
    public static Boolean scrollToEdge(UiNode node, int direction) {
        for (int i = 0; i < ScrollHelper.maxSwipes; i++) {
            Boolean moved = performScroll(node, direction, 1f);
            if (moved == null) {
                return null;
            }
            if (!moved) {
                return true;
            }
        }
        return true;
    }

    /** The collection info of a list, or null with lastError naming the feature. */
    public static Object requireCollectionScrollable(UiNode list, String feature) {
        AccessibilityNodeInfo.CollectionInfo info = list == null ? null : list.node.getCollectionInfo();
        if (info == null) {
            lastError = "The node does not support " + feature;
        }
        return info;
    }

    /** Row index of the list's first visible item. */
    public static Integer getFirstVisibleRow(UiNode list) {
        if (requireCollectionScrollable(list, "row-based scrolling") == null) {
            return null;
        }
        for (int i = 0; i < list.node.getChildCount(); i++) {
            AccessibilityNodeInfo child = list.node.getChild(i);
            if (child != null && child.isVisibleToUser() && child.getCollectionItemInfo() != null) {
                return child.getCollectionItemInfo().getRowIndex();
            }
        }
        lastError = "No visible row found";
        return null;
    }

    public static Boolean scrollToRow(UiNode list, int row) {
        if (requireCollectionScrollable(list, "row-based scrolling") == null) {
            return null;
        }
        Bundle args = new Bundle();
        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT, row);
        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_COLUMN_INT, 0);
        return list.node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION.getId(), args);
    }
}
