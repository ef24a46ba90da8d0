/*
 * Saves and restores snapshots of the current context's node list on a static stack shared by all
 * callers. One instance serves push, save, pop and load: push and save store a copy, and any other
 * name restores the newest snapshot.
 */
package scroll;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import app.apps.Command;
import common.CommandRequest;

public final class StackAction extends Action {
    public static final Stack snapshots = new Stack();

    public StackAction(String[] keys) {
        super(keys);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final boolean execute(CommandRequest commandRequest) {
        String operation = ((Command) commandRequest.payload).name;

        if (operation.equals("push") || operation.equals("save")) {
            // Copying the list keeps the snapshot unchanged when the context's nodes later change.
            snapshots.push(new ArrayList(currentContext.getNodes()));
            putTrue(params);
            return true;
        }

        // pop and load behave the same: both remove the newest snapshot and make it the context's
        // nodes.
        if (!snapshots.isEmpty()) {
            setNodes((List) snapshots.pop());
            putTrue(params);
            return true;
        }

        lastError = "Nothing is stored to pop";

        return false;
    }
}
