package scroll;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.accessibility2.Selector2;
import app.accessibility2.Settings2;
import app.accessibility2.UiNode;
import app.apps.Command;
import common.CommandRequest;

/**
 * forEach(script): runs the script once per current node with that node as the anchor (queries
 * inside may only read: "*" prefix); repeat(n, script): runs it n times, n at most
 * action:maxRepeatCount. Both return the list of the runs' retval values.
 */
public final class RepeatCommand extends Action {
    public static int maxRepeatCount = 20;

    public RepeatCommand(String[] names) {
        super(names);
    }

    @Override
    public final boolean execute(CommandRequest request) {
        Command command = (Command) request.payload;
        JSONArray results = new JSONArray();
        if (command.name.equals("repeat")) {
            assertArgCount(command, 2);
            int times = command.getInt(0);
            String script = command.requireString(1);
            maxRepeatCount = (Integer) Settings2.getEntry("action:maxRepeatCount").second;
            if (times < 0 || times > maxRepeatCount) {
                lastError = "Repeat count must be 0 to " + maxRepeatCount;
                return false;
            }
            for (int i = 0; i < times; i++) {
                JSONObject result = parseJson(script);
                if (result == null) {
                    return false;
                }
                results.put(result.opt("retval"));
            }
            putRetval(params, results);
            return true;
        }
        assertArgCount(command, 1);
        String script = command.requireString(0);
        Selector2 context = currentContext;
        if (context.mAnchor != null) {
            lastError = "Cannot nested forEach/filter";
            return false;
        }
        ArrayList nodes = new ArrayList(context.getNodes());
        try {
            for (Object node : nodes) {
                context.mAnchor = (UiNode) node;
                JSONObject result = parseJson(script);
                if (result == null) {
                    return false;
                }
                results.put(result.opt("retval"));
            }
        } finally {
            context.mAnchor = null;
        }
        putRetval(params, results);
        return true;
    }
}
