package scroll;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Collections;

import app.accessibility2.DeviceHelper;
import app.accessibility2.UiNode;
import app.apps.Command;
import common.CommandRequest;

/** getFocus(["input"|"accessibility"]): the focused node becomes the current node; returns its id. */
public final class FocusCommand extends Action {
    public FocusCommand(String name) {
        super(name);
    }

    @Override
    public final boolean execute(CommandRequest request) {
        Command command = (Command) request.payload;
        assertArgRange(command, 0, 1);
        String kind = command.getArgumentCount() == 1 ? command.requireString(0) : "input";
        AccessibilityNodeInfo root = DeviceHelper.getActiveRootNode();
        if (root == null) {
            lastError = "Cannot locate Root Node";
            return false;
        }
        AccessibilityNodeInfo focused = root.findFocus(kind.equals("accessibility")
                ? AccessibilityNodeInfo.FOCUS_ACCESSIBILITY : AccessibilityNodeInfo.FOCUS_INPUT);
        if (focused == null) {
            lastError = "No focused node";
            return false;
        }
        UiNode node = new UiNode(focused);
        setNodes(Collections.singletonList(node));
        putValue(params, "id", node.getHexId());
        return true;
    }
}
