package app.accessibility2;

import android.graphics.Rect;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import errors.UnsupportedApiException;

/**
 * An accessibility node as the script engine sees it. Its id is the node's hashCode in hex, which
 * is what "ID:<hex>" queries match.
 */
public final class UiNode {
    /** Boolean properties that "node.is<Name>" and getBoolProp read; the first 12 are public. */
    public static final String[] PROPERTY_NAMES = {
            "checkable", "checked", "clickable", "editable", "enabled", "focusable", "focused",
            "longClickable", "scrollable", "selected", "visibleToUser", "password", "interactive"};

    public final AccessibilityNodeInfo node;

    public UiNode(AccessibilityNodeInfo node) {
        this.node = node;
    }

    public void refreshNode() {
        node.refresh();
    }

    public String getText() {
        return filterText(node.getText());
    }

    public String getDescription() {
        return filterText(node.getContentDescription());
    }

    public Rect getBounds() {
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        return rect;
    }

    public String getHexId() {
        return Integer.toHexString(node.hashCode());
    }

    public UiNode getParent() {
        AccessibilityNodeInfo parent = node.getParent();
        return parent == null ? null : new UiNode(parent);
    }

    public boolean isSameNode(UiNode other) {
        return other != null && node.hashCode() == other.node.hashCode();
    }

    /** Null (with Selector2.sLastError) for an unknown name. */
    public Object getBooleanProperty(String name) {
        switch (name) {
            case "checkable": return node.isCheckable();
            case "checked": return node.isChecked();
            case "clickable": return node.isClickable();
            case "editable": return node.isEditable();
            case "enabled": return node.isEnabled();
            case "focusable": return node.isFocusable();
            case "focused": return node.isFocused();
            case "longClickable": return node.isLongClickable();
            case "scrollable": return node.isScrollable();
            case "selected": return node.isSelected();
            case "visibleToUser": return node.isVisibleToUser();
            case "password": return node.isPassword();
            case "interactive": return isInteractive(node);
            default:
                Selector2.sLastError = "Property name not found";
                return null;
        }
    }

    /** Plain text of a char sequence, null stays null. */
    public static String filterText(CharSequence text) {
        return text == null ? null : text.toString();
    }

    /** A node the user can act on: clickable, long-clickable, checkable, editable or scrollable. */
    public static boolean isInteractive(AccessibilityNodeInfo node) {
        return node.isClickable() || node.isLongClickable() || node.isCheckable() || node.isEditable() || node.isScrollable();
    }

    public static void reportUnsupported(String feature) {
        Selector2.sLastError = feature + " is not supported on API " + Build.VERSION.SDK_INT;
    }

    public static void requireHintTextApi() {
        if (Build.VERSION.SDK_INT < 26) {
            throw new UnsupportedApiException("The feature requires at least API 26 but found " + Build.VERSION.SDK_INT);
        }
    }
}
