package scroll;

import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility2.UiNode;
import condition.WaitCondition;

/**
 * "until(..., 'changed', attr)": met once the node's attribute (2 resource id, 3 class, 4 text, 5
 * description) differs from expectedText, or the node is gone.
 */
public final class ConditionMatcher implements WaitCondition {
    public final int kind;
    public AccessibilityNodeInfo node;
    public int attribute;
    public String expectedText;

    public ConditionMatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean isMet(UiNode found) {
        if (found == null) {
            return true;
        }
        AccessibilityNodeInfo n = found.node;
        n.refresh();
        CharSequence value;
        switch (attribute) {
            case 2: value = n.getViewIdResourceName(); break;
            case 3: value = n.getClassName(); break;
            case 5: value = n.getContentDescription(); break;
            default: value = n.getText(); break;
        }
        return !expectedText.equals(value == null ? "" : value.toString());
    }
}
