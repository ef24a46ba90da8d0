package scroll;

import com.lornevan.uiautomator.bootstrap.BaseCommand;
import com.lornevan.uiautomator.bootstrap.CommandResponse;
import com.lornevan.uiautomator.bootstrap.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.accessibility2.CommandRequest;
import app.accessibility2.NodeMatcher2;
import app.accessibility2.Selector2;
import app.accessibility2.UiNode;
import errors.AbortException;

/**
 * The "action" command: the entry to the script engine. params holds either "query" (counts the
 * nodes a new search finds: value {"count":n,"retval":[ids]}) or "script" (a script string or
 * JSON array: value is the last command's result), and optionally "settings" (per-request values
 * such as "input" for setText). The current node list stays from one request to the next. Success
 * is status 0; an error is status 1 with its text as value.
 */
public final class ElementFinder extends BaseCommand {
    public static boolean traceEnabled = false;

    @Override
    public CommandResponse execute(CommandRequest request) {
        synchronized (ElementFinder.class) {
            UiHelper.startTimeout();
            try {
                JSONObject json = new JSONObject(request.json);
                JSONObject params = json.optJSONObject("params");
                if (params == null) {
                    return new CommandResponse(2, "Missing params");
                }
                Hashtable settings = null;
                JSONObject given = params.optJSONObject("settings");
                if (given != null) {
                    settings = new Hashtable();
                    for (Iterator it = given.keys(); it.hasNext(); ) {
                        String key = (String) it.next();
                        settings.put(key, given.get(key));
                    }
                }
                Action.setSettings(settings);
                Action.lastError = "";
                if (params.has("query")) {
                    return countQuery(params.getString("query"));
                }
                Object script = params.opt("script");
                if (script == null) {
                    return new CommandResponse(2, "Missing script or query");
                }
                FuncRetvalCommand run = new FuncRetvalCommand();
                if (!run.prepare(script.toString(), false, traceEnabled)) {
                    return new CommandResponse(1, Action.lastError);
                }
                JSONObject result = run.runSteps();
                if (result == null) {
                    return new CommandResponse(1, Action.lastError);
                }
                return new CommandResponse(0, result);
            } catch (AbortException e) {
                return new CommandResponse(1, e.getMessage());
            } catch (Exception e) {
                Logger.debug("action failed: " + e);
                String message = e.getMessage();
                return new CommandResponse(1, message != null ? message : e.toString());
            } finally {
                Action.setSettings(null);
                UiHelper.stopTimeout();
            }
        }
    }

    private static CommandResponse countQuery(String query) throws Exception {
        Action.setContext(new Selector2((NodeMatcher2) null));
        JSONObject value = new JSONObject();
        JSONArray ids = new JSONArray();
        int count = 0;
        try {
            ArrayList nodes = Action.resolveNodes(0, Action.currentContext, query.startsWith("+") ? query : "+" + query);
            if (nodes != null) {
                for (Object node : nodes) {
                    ids.put(((UiNode) node).getHexId());
                }
                count = nodes.size();
            }
        } catch (errors.NodeNotFoundException e) {
            count = 0;
        }
        value.put("count", count);
        value.put("retval", ids);
        return new CommandResponse(0, value);
    }

    /** sysStop: forgets the node context, the node stack and the engine's looper. */
    public static void releaseResources() {
        Action.currentContext = null;
        StackAction.snapshots.clear();
        if (MainThread.looper != null) {
            MainThread.looper.quit();
        }
        MainThread.thread = null;
        MainThread.handler = null;
        MainThread.running = false;
    }
}
