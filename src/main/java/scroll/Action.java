/*
 * Dispatches named commands to handler objects and gives those handlers shared helpers. The static
 * block creates one handler per group of command names, and each handler's constructor stores
 * itself in the static actions map under every name it serves. runAction trims the command name
 * and looks it up through findAction. It then resets the handler's params, calls execute and
 * returns a separate copy of params, or returns null with lastError set. Handlers resolve query
 * strings against the static currentContext through resolveNodes and write results through the put
 * helpers, which read useKeyNames and includeCount; every field here is static and shared by every
 * handler except params and needsWindow.
 */
package scroll;

import com.lornevan.uiautomator.bootstrap.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.accessibility2.AppFinder;
import app.accessibility2.ConfigApplier;
import app.accessibility2.DeviceHelper;
import app.accessibility2.Selector2;
import app.accessibility2.Settings2;
import app.accessibility2.UiNode;
import app.apps.Command;
import common.CommandRequest;
import errors.CommandException;
import errors.QueryException;

public abstract class Action {
    /**
     * Maps each command name to its handler; a later registration under the same name replaces the
     * earlier one.
     */
    public static final HashMap actions = new HashMap();
    public static Stack history = new Stack();
    /**
     * Holds the most recent failure text; findAction, getSetting, resolveNodes and runAction write
     * it, and getError reads it.
     */
    public static String lastError = "";
    public static JSONObject globalConfig;
    /**
     * Read by putKeyed, which adds a "count" entry beside any List or JSONArray it stores.
     */
    public static boolean includeCount = false;  // Insert count into JSONArray data
    public static Selector2 lastSelector;  // The selector of the last query run (test:getMatchList)
    /**
     * When false, putValue ignores the key it is given and stores under "retval".
     */
    public static boolean useKeyNames = false;   // Return values by keys
    /**
     * Base selector for every query helper here; those helpers dereference it, so setContext must
     * have set a non-null selector first.
     */
    public static Selector2 currentContext;      // Current context
    /**
     * Filled by setSettings and read by getSetting; while it is null, getSetting returns null for
     * every key.
     */
    public static Hashtable result;              // Action settings
    public static boolean withCount;
    /**
     * The handler findAction returns for names found only in FunctionCommand.functions, so all
     * user-defined functions go through this one instance.
     */
    public static final FunctionCommand functionAction;
    /**
     * runAction replaces it with an empty object before each execute, because the same instance
     * serves every call to its names.
     */
    public JSONObject params;                    // Output of execute
    /**
     * Set after construction for some handlers; the flag is on the same object the map already
     * holds, so the later assignment still takes effect.
     */
    public boolean needsWindow = false;

    static {
        // Pre-load static properties
        DeviceHelper.getInstance();
        // Reading a non-constant static field makes the JVM initialize that class, so its static
        // state exists before its first handler is registered; the same pattern recurs before
        // later groups.
        Object clipboardManager = ActionCommand.clipboardManager;

        // Register actions
        new ActionCommand(new String[]{"getIds", "getSortedIds"}, 23);
        // Every name in the array maps to this one instance, so all of them reach the same
        // execute.
        new ScrollCommand2(new String[]{
                "aaiAvailable",
                "getPackageName",
                "getCurrentPackageName",
                "getAllPackageNames",
                "getCount",
                "getDeviceName",
                "getWindowSecured",
                "getWindowSecuredDebug"}, 10);
        new ActionCommand("getBoolProp", 19);
        new ActionCommand("getBoolPropInAncestors", 18);
        new ActionCommand("getTemplateName", 29);
        new FocusCommand("getFocus").needsWindow = true;
        new ActionCommand(new String[]{"getScrollableNodes", "test:findLastNode", "test:findScrollableNodeInXY"}, 28).needsWindow = true;
        new ActionCommand(new String[]{"getNodes", "getOneNode"}, 25);
        new ActionCommand(new String[]{"getQuery", "getUniqQuery"}, 26);
        new ScrollCommand2(new String[]{"getViewGroup", "viewGroup"}, 27).needsWindow = true;
        boolean waitForRendering = AppCommand.waitForRendering;
        new AppCommand(new String[]{"openApp", "restartApp", "closeApp", "listAppMappings"});
        new ScrollCommand2(new String[]{"openAndroidSetting", "listAndroidSettings"}, 7);

        Object snapshots = StackAction.snapshots;
        new StackAction(new String[]{"push", "pop", "save", "load"}).needsWindow = true;

        new ActionCommand(new String[]{"setConfig", "getConfig", "unsetConfig"}, 12);
        new ScrollCommand2(new String[]{"refresh", "recycle"}, 14);
        new ActionCommand(new String[]{"setChecked", "getChecked"}, 7);
        new ScrollCommand2("reduceNodes", 13).needsWindow = true;
        new ScrollCommand2("sort", 22);
        new ActionCommand("getBounds", 20);
        new ScrollCommand2("showOnScreen", 20);
        new ScrollCommand2(new String[]{"setProgress", "getProgress"}, 9);

        Object keyCodes = KeyEventHandler.keyCodes;
        new KeyEventHandler("sendKey");
        new ScrollCommand2("setText", 19);
        new ScrollCommand2(new String[]{"intersectX", "intersectY"}, 3).needsWindow = true;
        new ScrollCommand2("sleep", 21);
        new ActionCommand(new String[]{"addQuery", "newQuery", "refreshQuery"}, 3).needsWindow = true;
        new ScrollCommand2(new String[]{"waitQuery", "exists"}, 29);
        new ScrollCommand2("until", 25);
        new ScrollCommand2(new String[]{"scrollTo", "swipeAcross", "swipe", "test:getLastScrollEvent"}, 18);
        int version = ScrollCommand.version;
        new ScrollCommand(new String[]{"scrollIntoView", "scrollToView", "scrollGoBack"}).needsWindow = true;
        new ScrollCommand2(new String[]{"getText", "getDescription", "getHintText"}, 0);
        new ActionCommand(new String[]{"click", "nsClick", "clickForNewWindow", "clickDown", "clickUp", "longClick", "click2"}, 8);
        new ScrollCommand2("version", 26);
        int maxRepeatCount = RepeatCommand.maxRepeatCount;
        new RepeatCommand(new String[]{"forEach", "repeat"});

        Object functions = FunctionCommand.functions;
        // Kept in functionAction so findAction can route calls for user-defined functions through
        // it.
        functionAction = new FunctionCommand(new String[]{"function", "funcDelete", "funcExists", "funcReset", "funcList"});
        new ScrollCommand2("return", 15);
        new ScrollCommand2(new String[]{"if", "filter"}, 2);

        new ActionCommand("assert", 5);
        new ActionCommand(new String[]{"adbShell", "adbGetSerial"}, 2);
        new ActionCommand("exec", 16);
        new ScrollCommand2(new String[]{"log", "echo"}, 5);
        new MaxSocCommand();
        new ActionCommand("error", 13);
        new ActionCommand(new String[]{"setClipData", "getClipData", "getClipText", "sendClipData", "clearClipData", "test:getBoardManager"}, 9);
        new PropCommand("getSystemProp");

        int folderMode = ScreenshotCommand.folderMode;
        new ScreenshotCommand(new String[]{"saveImage", "saveImageSettings", "saveImageInfo"});

        new ScrollCommand2(new String[]{"sysStart", "sysStop", "getBatteryLevel", "test:getAllCommands"}, 23);
        new ScrollCommand2("waitForWindowUpdate", 28);
        new ActionCommand(new String[]{"bgQuery:add", "bgQuery:list", "bgQuery:delete", "bgQuery:delete", "bgQuery:enable", "bgQuery:disable"}, 6);

        // Text formats
        new ScrollCommand2(new String[]{"getTextFormats", "test:getSpans", "test:htmlToSpans"}, 1);

        // Test-related
        Object lastError = ScrollUtils.lastError;
        new ActionCommand("test:collectionInfo", 10);
        new ActionCommand("test:getChilds", 21).needsWindow = true;
        new ScrollCommand2("test:recyclerView", 12);
        new ActionCommand("test:combineRects", 11);
        new ScrollCommand2(new String[]{"test:looper:start", "test:looper:quit", "test:looper:taskA", "test:looper:taskB", "test:looper:post"}, 6);
        new ScrollCommand2("test:scroll", 17);
        new ScrollCommand2("test:isScrollableInParents", 4);
        new ActionCommand(new String[]{"test:scrollToRow", "test:scrollToRowNoCheck"}, 1);
        new ScrollCommand2(new String[]{"test:qt"}, 11);
        new ScrollCommand2(new String[]{"test:listTCA", "test:forceStopTCA"}, 24);
        new MaxSocCommand();
        new ActionCommand(new String[]{"test:examText", "test:examDesc"}, 15);
        new ActionCommand("test:androidVersion", 4);
        new ActionCommand("test:getMatchList", 24);
        new ActionCommand(new String[]{"test:eventOn", "test:eventDisplay", "test:eventOff"}, 14);
        new ActionCommand(new String[]{"test:getRootNode", "test:getWindows"}, 27);
        new ScrollCommand2("test:getParents", 8);
        new ActionCommand("test:decodeInputType", 0);
        new ActionCommand(new String[]{"test:getAllWindowInfo", "test:isInputMethod", "test:isNavigationBarVisible", "test:hasNavigationBar"}, 17);
        new ActionCommand("test:getDeviceRect", 22);
        new ScrollCommand2(new String[]{"test:scrollPage", "test:showOnScreen", "test:scrollTo", "test:scrollGetIndex", "test:scrollToIndex", "test:isRowBasedScrollable"}, 16);

        // Settings listener
        ConfigApplier configApplier = new ConfigApplier(3);
        // One ConfigApplier instance listens for all three settings keys.
        Settings2.registerListener("action:displayActions", configApplier);
        Settings2.registerListener("action:oldReturnKey", configApplier);
        Settings2.registerListener("action:returnCountInArray", configApplier);
    }

    /**
     * Registers this handler under a single name; a call with one String argument picks this
     * constructor over the varargs one.
     */
    public Action(String key) {
        actions.put(key, this);
    }

    /**
     * Registers the same instance under every given name in order, so a repeated or already used
     * name ends up mapped to this instance.
     */
    public Action(String... keys) {
        for (String key : keys) {
            actions.put(key, this);
        }
    }

    /**
     * Builds a handler that is not entered in actions, so findAction can never return it by name.
     */
    public Action() {}

    // Default implementation, overridden by subclasses
    public boolean execute(CommandRequest commandRequest) {
        // With this default, runAction returns an empty JSON object, because params is left as
        // runAction reset it.
        return true;
    }

    public static void assertArgCount(Command command, int count) {
        // Any mismatch, more or fewer, throws an IndexException built from the expected count
        // alone.
        if (command.getArgumentCount() != count) {
            throw new IndexException(count);
        }
    }

    public static void assertArgRange(Command command, int minCount, int maxCount) {
        // Both bounds are inclusive: with 1 and 2, counts 1 and 2 pass while 0 and 3 throw.
        if (command.getArgumentCount() < minCount || command.getArgumentCount() > maxCount) {
            throw new IndexException(minCount, maxCount);
        }
    }

    public static void assertArgOneOf(Command cmd, int[] counts) {
        int expected = cmd.getArgumentCount();
        boolean ok = false;

        // Accepts the command when its argument count equals any entry of counts.
        for (int count : counts) {
            if (count == expected) {
                ok = true;
                break;
            }
        }

        if (!ok) {
            String message;

            // A single allowed count reuses IndexException's own message for that count.
            if (counts.length == 1) {
                throw new IndexException(counts[0]);
            }

            StringBuilder builder = new StringBuilder("Invalid number of arguments, expect ");

            // Builds the list of allowed counts: for {0, 1, 2} the loop appends "no", ", 1" and "
            // or 2", giving "Invalid number of arguments, expect no, 1 or 2 arguments".
            for (int i=0; i < counts.length; i++) {
                if (i > 0) {
                    builder.append(i == counts.length - 1 ? " or " : ", ");
                }

                builder.append(counts[i] == 0 ? "no" : Integer.toString(counts[i]));
            }

            message = builder.append(" arguments").toString();

            throw new IndexException(message);
        }
    }

    public static UiNode queryNode(Command cmd) {
        ArrayList<UiNode> nodes;

        // With no argument, the first node of the current context is used and no query runs.
        if (cmd.getArgumentCount() == 0) {
            return currentContext.getFirstNode();
        }

        // Any count other than zero or one throws here.
        assertArgCount(cmd, 1);

        String query = cmd.requireString(0);

        // Queries of a type other than 1 also replace the current context's nodes as a side
        // effect; an empty result makes get(0) throw IndexOutOfBoundsException.
        nodes = resolveNodes(0, currentContext, query);
        return nodes.get(0);
    }

    public static ArrayList queryNodes(Command cmd) {
        if (cmd.getArgumentCount() == 0) {
            return currentContext.getNodes();
        }

        assertArgCount(cmd, 1);

        String query = cmd.requireString(0);

        // Unlike queryNode, returns every match; for queries of a type other than 1 this is what
        // the current context holds after the update.
        return resolveNodes(0, currentContext, query);
    }

    // Get optional node parameter
    public static UiNode queryNodeOptional(Command cmd, int minCount, int maxCount) {
        String query = null;
        int argCount = cmd.getArgumentCount();

        // Check if query type is string and exists
        if (argCount > minCount && cmd.getType(0) == 1) {
            query = cmd.requireString(0);

            // Check if query element exists
            Object[] positions = AppFinder.parseQuery(query);
            // The argument counts as a query only if AppFinder finds something for its selector
            // part; otherwise it stays an ordinary argument and the current context is used.
            Object targetSelector = AppFinder.find(positions[1].toString(), Boolean.TRUE);

            if (targetSelector != null) {
                // Removes the query from the caller's command, so the remaining arguments shift
                // down and the caller reads them from index 0.
                cmd.removeArgument(0);
                argCount -= 1;
            } else {
                query = null;
            }
        }

        // Check argument count
        if (minCount > 0 && (argCount == 0 || argCount < minCount || argCount > maxCount)) {
            if (minCount == maxCount) {
                throw new IndexException(minCount);
            }

            throw new IndexException(minCount, maxCount);
        }

        if (query == null) {
            return currentContext.getFirstNode();
        }

        return (UiNode) resolveNodes(0, currentContext, query).get(0);
    }

    // Get node from arguments (1 or 2 args)
    public static UiNode queryNodeFromArgs(Command command) {
        int argc = command.getArgumentCount();
        String selectorX;

        // Only one or two arguments are accepted; the exception reports one as the expected count.
        if (argc == 0 || argc < 1 || argc > 2) {
            throw new IndexException(1);
        }

        // Single parameter -- use first node
        if (argc == 1) {
            return currentContext.getFirstNode();
        }

        // The copy is taken before the first argument is removed from the original, so the
        // selector is read from the copy while the caller's command keeps only the second
        // argument, now at index 0.
        Command select = new Command(command);

        command.removeArgument(0);

        // Two parameters -- find node by selector
        assertArgCount(select, 1);

        selectorX = select.requireString(0);
        return (UiNode) resolveNodes(0, currentContext, selectorX).get(0);
    }

    // Tries to process query and return nodes
    // Query type 1 returns the matched nodes, other types also store them in the base selector
    @SuppressWarnings("unchecked")
    public static ArrayList resolveNodes(int argPos, Selector2 baseSelector, String queryString) {
        ArrayList nodes;
        Selector2 targetSelector;

        // While the current context has an anchor, only type 1 queries, which leave the base
        // selector untouched, may run.
        if (currentContext.mAnchor != null && ((Integer) AppFinder.parseQuery(queryString)[0]).intValue() != 1) {
            throw new CommandException("No permission to write to ML");
        }

        // parseQuery yields the query type at index 0 and the selector string at index 1.
        Object[] positions = AppFinder.parseQuery(queryString);
        int queryType = (Integer) positions[0];
        String selectorInputString = positions[1].toString();

        // Type 2 selects through AppFinder.select with argPos; every other type filters the base
        // selector's current nodes.
        if (queryType == 2) {
            targetSelector = AppFinder.select(argPos, baseSelector, selectorInputString);
        }
        else {
            targetSelector = AppFinder.selectFrom(baseSelector, (String) positions[1], baseSelector.getNodes());
        }

        // A failed selection throws with AppFinder's error text instead of returning null.
        if (targetSelector == null) {
            throw new QueryException(AppFinder.lastError);
        }
        lastSelector = targetSelector;

        // Type 1 returns the matches alone; other types overwrite the base selector's nodes and
        // return what it then holds.
        if (queryType == 1) {
            nodes = targetSelector.getNodes();
        }
        else {
            baseSelector.setNodes(targetSelector.getNodes());
            nodes = baseSelector.getNodes();
        }

        if (nodes == null) {
            lastError = AppFinder.lastError;
            nodes = null;
        }

        return nodes;
    }

    public static Action findAction(String operation) {
        Action action = (Action) actions.get(operation);
        // Registered actions are checked first, so a user function with the same name as a
        // built-in command is never reached.
        if (action == null) {
            // Fall back to user-defined functions
            if (FunctionCommand.functions.get(operation) != null) {
                action = functionAction;
            } else {
                // Null is returned with this message; runAction then replaces the message with its
                // own, which names the command.
                lastError = "Cannot find action/function";
            }
       }
       return action;
    }

    public static void setContext(Selector2 selector) {
        // Clear the anchor of the previous context when the context changes
        if (currentContext != null && selector != null && currentContext.hashCode() != selector.hashCode()) {
            currentContext.mAnchor = null;
        }

        currentContext = selector;
    }

    public static void setNodes(List nodes) {
        // Requires a non-null current context.
        currentContext.setNodes(nodes);
    }

    public static void setSettings(Hashtable settings) {
        result = settings;
    }

    public static Object getSetting(String key) {
        Object value;

        // Returns null both for a missing key and for a JSONObject value; only the JSONObject case
        // sets lastError.
        if (result == null) {
            return null;
        } else if ((value = result.get(key)) instanceof JSONObject) {
            lastError = "Wrong format for \"" + key + "\"";
            return null;
        }

        return value;
    }

    public static void setGlobalConfig(JSONObject config) {
        globalConfig = config;
    }

    public static String getError() {
        return lastError;
    }

    public static void putNodes(JSONObject body, String key, ArrayList nodes) {
        JSONArray array = new JSONArray();

        // Each node must be a UiNode and is written as its hex id, so the array holds ids rather
        // than node data.
        for (Object node : nodes) {
            array.put(((UiNode) node).getHexId());
        }

        putValue(body, key, array);
    }

    public static void putValue(JSONObject obj, String key, Object data) {
        // With useKeyNames off, every value lands under "retval", so a second call on the same
        // object replaces the first.
        key = useKeyNames ? key : "retval";

        putKeyed(obj, key, data);
    }

    public static void putRetval(JSONObject obj, JSONArray data) {
        putValue(obj, "retval", data);
    }

    public static void putTrue(JSONObject obj) {
        // Always uses "retval", regardless of useKeyNames.
        putKeyed(obj, "retval", true);
    }

    public static void putKeyed(JSONObject obj, String key, Object data) {
        key = key == null ? "retval" : key;

        try {
            // List items are stored as strings, with nulls kept as JSON null: a List of 5, null
            // and "a" becomes ["5", null, "a"].
            if (data instanceof List) {
                JSONArray array = new JSONArray();

                for (Object item: (List) data) {
                    if (item == null || item == JSONObject.NULL) {
                        array.put(JSONObject.NULL);
                    } else {
                        array.put(String.valueOf(item));
                    }
                }

                // The count is the number of items in the stored array.
                if (includeCount) {
                    obj.put("count", array.length());
                }

                obj.put(key, array);
            } else if (data instanceof JSONArray) {
                if (includeCount) {
                    obj.put("count", ((JSONArray) data).length());
                }

                obj.put(key, data);
            } else if (data instanceof JSONObject) {
                obj.put(key, data);
            } else if (data == null || data == JSONObject.NULL) {
                obj.put(key, JSONObject.NULL);
            } else {
                obj.put(key, data);
            }
        } catch (JSONException error) {
            // The JSONException is logged and swallowed, so the key may be missing from obj.
            Logger.debug("Error on saving key: " + key + ", value: " + data + ", error: " + error);
        }
    }

    public static JSONObject parseJson(String data) {
        // Runs the text through a FuncRetvalCommand: prepare takes the text and runSteps produces
        // the JSON result; a failed prepare gives null.
        FuncRetvalCommand tmpAction = new FuncRetvalCommand();

        if (!tmpAction.prepare(data, false, false)) {
            return null;
        }

        JSONObject retval = tmpAction.runSteps();
        if (retval == null) {
            return null;
        }

        return retval;
    }

    public static JSONObject runAction(Command item) {
        // Trimming lets names with surrounding spaces still match their map key.
        String actionName = item.name.trim();
        CommandRequest commandRequest = new CommandRequest(6);
        Action action = Action.findAction(actionName);
        JSONObject retval;

        if (action != null) {
            commandRequest.payload = item;
            // Fresh params for each run, so output from an earlier call of the same handler does
            // not leak into this one.
            action.params = new JSONObject();
            if (action.execute(commandRequest)) {
                try {
                    // Re-parsing the string gives the caller an object separate from
                    // action.params; any exception here falls through to return null.
                    retval = new JSONObject(action.params.toString());
                    return retval;
                } catch (Exception error) { }
            } else {
                lastError = Action.lastError;
            }
        } else {
            // Null is the failure result; callers read getError for the message.
            lastError = "Invalid action: " + actionName;
        }

        return null;
    }

}
