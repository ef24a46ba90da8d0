package app.accessibility2;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

/** Text input on an editable node through ACTION_SET_TEXT. */
public final class InputActions {
    /** Outcome of the last setText: 0 none, 1 set, 2 refused by the node. */
    public static int state;
    public final UiNode target;

    public InputActions(UiNode target) {
        this.target = target;
    }

    public boolean setText(String text) {
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        boolean done = target.node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
        state = done ? 1 : 2;
        return done;
    }
}
