package scroll;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spanned;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.accessibility2.AppFinder;
import app.accessibility2.DeviceHelper;
import app.accessibility2.KeyBits;
import app.accessibility2.NodeCollector;
import app.accessibility2.Selector2;
import app.accessibility2.SelectorPart;
import app.accessibility2.Settings2;
import app.accessibility2.UiNode;
import app.apps.Command;
import app.apps.Pair;
import common.CommandRequest;

/**
 * Serves the node, clipboard, configuration, shell and window commands; commandType picks the
 * family (0-29) and the command name the variant. Results go into params; a false return leaves
 * the reason in Action.lastError.
 */
public final class ActionCommand extends Action {
    /** The app's ClipboardManager, fetched on first use. */
    public static Object clipboardManager;
    public static String lastQuery;
    public final int commandType;

    public ActionCommand(String name, int type) {
        super(name);
        this.commandType = type;
    }

    public ActionCommand(String[] names, int type) {
        super(names);
        this.commandType = type;
    }

    @Override
    public final boolean execute(CommandRequest request) {
        Command command = (Command) request.payload;
        String name = command.name;
        try {
            switch (commandType) {
                case 0: return decodeInputType(command);
                case 1: return scrollToRow(command, name.endsWith("NoCheck"));
                case 2: return adbShell(command, name);
                case 3: return query(command, name);
                case 4:
                    assertArgCount(command, 0);
                    putKeyed(params, null, Build.VERSION.SDK_INT);
                    return true;
                case 5: return assertExpression(command);
                case 6: return backgroundQuery(command, name);
                case 7: return checked(command, name);
                case 8: return click(command, name);
                case 9: return clipboard(command, name);
                case 10: return collectionInfo(command);
                case 11: return combineRects(command);
                case 12: return config(command, name);
                case 13:
                    assertArgRange(command, 0, 1);
                    lastError = command.getArgumentCount() == 1 ? String.valueOf(command.getValue(0)) : "Error";
                    return false;
                case 14: return events(name);
                case 15: return examText(command, name);
                case 16: return exec(command);
                case 17: return windows(name);
                case 18:
                case 19: return boolProp(command, commandType == 18);
                case 20: return bounds(command);
                case 21: {
                    UiNode node = queryNode(command);
                    ArrayList children = new ArrayList();
                    for (int i = 0; i < node.node.getChildCount(); i++) {
                        if (node.node.getChild(i) != null) {
                            children.add(new UiNode(node.node.getChild(i)));
                        }
                    }
                    setNodes(children);
                    putValue(params, "count", children.size());
                    return true;
                }
                case 22: {
                    Rect r = DeviceHelper.screenBounds;
                    JSONObject o = new JSONObject();
                    o.put("width", DeviceHelper.screenWidth).put("height", DeviceHelper.screenHeight)
                            .put("bounds", new JSONArray(new int[]{r.left, r.top, r.right, r.bottom}));
                    putKeyed(params, null, o);
                    return true;
                }
                case 23: {
                    ArrayList nodes = new ArrayList(queryNodes(command));
                    if (name.equals("getSortedIds")) {
                        Selector2.sortByYX(nodes);
                    }
                    putNodes(params, "ids", nodes);
                    return true;
                }
                case 24: {
                    JSONArray groups = new JSONArray();
                    for (Object g : (lastSelector != null ? lastSelector : currentContext).mConditionGroups) {
                        JSONArray group = new JSONArray();
                        for (Object part : (List) g) {
                            group.put(((SelectorPart) part).toString());
                        }
                        groups.put(group);
                    }
                    putRetval(params, groups);
                    return true;
                }
                case 25: {
                    ArrayList nodes = queryNodes(command);
                    if (name.equals("getOneNode")) {
                        nodes = new ArrayList(nodes.subList(0, 1));
                        setNodes(nodes);
                    }
                    putNodes(params, "nodes", nodes);
                    return true;
                }
                case 26: return getQuery(command, name.equals("getUniqQuery"));
                case 27: return rootNodes(name);
                case 28: return scrollables(command, name);
                default:
                    assertArgCount(command, 0);
                    putValue(params, "template", Settings2.getEntry("selector:defaultTemplate").second);
                    return true;
            }
        } catch (JSONException e) {
            lastError = e.toString();
            return false;
        }
    }

    private boolean decodeInputType(Command command) throws JSONException {
        UiNode node = queryNode(command);
        int type = node.node.getInputType();
        String[] classes = {"none", "text", "number", "phone", "datetime"};
        int cls = type & InputType.TYPE_MASK_CLASS;
        JSONObject o = new JSONObject();
        o.put("inputType", type);
        o.put("class", cls < classes.length ? classes[cls] : Integer.toString(cls));
        o.put("variation", (type & InputType.TYPE_MASK_VARIATION) >> 4);
        o.put("flags", Integer.toHexString(type & InputType.TYPE_MASK_FLAGS));
        o.put("password", node.node.isPassword());
        putKeyed(params, null, o);
        return true;
    }

    private boolean scrollToRow(Command command, boolean noCheck) {
        assertArgCount(command, 1);
        int row = command.getInt(0);
        UiNode list = ScrollUtils.findScrollableNode2(currentContext.getFirstNode());
        if (list == null) {
            lastError = ScrollUtils.lastError;
            return false;
        }
        Boolean done;
        if (noCheck) {
            android.os.Bundle args = new android.os.Bundle();
            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT, row);
            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_COLUMN_INT, 0);
            done = list.node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION.getId(), args);
        } else {
            done = ScrollUtils.scrollToRow(list, row);
        }
        if (done == null) {
            lastError = ScrollUtils.lastError;
            return false;
        }
        putKeyed(params, null, done);
        return true;
    }

    private boolean adbShell(Command command, String name) {
        String shell;
        if (name.equals("adbGetSerial")) {
            assertArgCount(command, 0);
            shell = "getprop ro.serialno";
        } else {
            assertArgCount(command, 1);
            shell = command.requireString(0);
        }
        UiHelper.startTimeout();
        try {
            String output = ShellCommands.runShell(shell, 10000L);
            if (output == null) {
                lastError = ShellCommands.lastError;
                return false;
            }
            putKeyed(params, null, name.equals("adbGetSerial") ? output.trim() : output);
            return true;
        } finally {
            UiHelper.stopTimeout();
        }
    }

    /** newQuery replaces the current nodes with a new search, addQuery adds its matches, refreshQuery repeats the last one. */
    private boolean query(Command command, String name) {
        String query;
        if (name.equals("refreshQuery")) {
            assertArgCount(command, 0);
            if (lastQuery == null) {
                lastError = "No query to refresh";
                return false;
            }
            query = lastQuery;
        } else {
            assertArgCount(command, 1);
            query = command.requireString(0);
        }
        String search = query.startsWith("+") ? query : "+" + query;
        ArrayList before = name.equals("addQuery") ? new ArrayList(currentContext.getNodes()) : null;
        ArrayList nodes = resolveNodes(0, currentContext, search);
        if (nodes == null) {
            return false;
        }
        lastQuery = query;
        if (before != null) {
            ArrayList merged = new ArrayList(before);
            for (Object o : nodes) {
                boolean seen = false;
                for (Object b : before) {
                    seen |= ((UiNode) b).isSameNode((UiNode) o);
                }
                if (!seen) {
                    merged.add(o);
                }
            }
            setNodes(merged);
            nodes = merged;
        }
        putValue(params, "count", nodes.size());
        return true;
    }

    private boolean assertExpression(Command command) {
        assertArgRange(command, 1, 2);
        ConditionExpression expression = command.getFunction(0);
        Command.requireValue(expression);
        Object value = expression.evaluate(false);
        if (value == null) {
            return false;
        }
        Boolean passed = ConditionExpression.toBoolean(value);
        if (passed == null || !passed) {
            lastError = command.getArgumentCount() == 2 ? command.requireString(1) : "Assertion failed: " + expression.input;
            return false;
        }
        putTrue(params);
        return true;
    }

    /** bgQuery:add(name, query[, package]), list, delete/enable/disable(name). */
    private boolean backgroundQuery(Command command, String name) throws JSONException {
        switch (name) {
            case "bgQuery:add": {
                assertArgRange(command, 2, 3);
                String queryName = command.requireString(0);
                String query = command.requireString(1);
                if (query.startsWith("+")) {
                    query = query.substring(1);
                }
                Selector2 selector = AppFinder.buildSelector(query, null);
                if (selector == null) {
                    lastError = AppFinder.sLastError;
                    return false;
                }
                Object pkg = command.getArgumentCount() == 3 ? command.requireString(2) : selector.findConditionValue();
                if (pkg == null) {
                    pkg = DeviceHelper.getCurrentPackageName();
                }
                ElementRegistry.add(new ScrollRequest(queryName, query, pkg.toString(), selector));
                putTrue(params);
                return true;
            }
            case "bgQuery:list": {
                assertArgCount(command, 0);
                JSONArray list = new JSONArray();
                synchronized (ElementRegistry.class) {
                    for (Iterator it = ElementRegistry.byName.values().iterator(); it.hasNext(); ) {
                        ScrollRequest r = (ScrollRequest) it.next();
                        list.put(new JSONObject().put("name", r.text).put("query", r.query)
                                .put("packageName", r.packageName).put("enabled", r.enabled));
                    }
                }
                putRetval(params, list);
                return true;
            }
            default: {
                assertArgCount(command, 1);
                String queryName = command.requireString(0);
                if (!ElementRegistry.byName.containsKey(queryName)) {
                    lastError = "Cannot find background query: " + queryName;
                    return false;
                }
                if (name.equals("bgQuery:delete")) {
                    ElementRegistry.release(queryName);
                } else {
                    ElementRegistry.setEnabled(queryName, name.equals("bgQuery:enable"));
                }
                putTrue(params);
                return true;
            }
        }
    }

    private boolean checked(Command command, String name) {
        if (name.equals("getChecked")) {
            UiNode node = queryNode(command);
            node.refreshNode();
            putKeyed(params, null, node.node.isChecked());
            return true;
        }
        UiNode node = queryNodeOptional(command, 1, 1);
        boolean wanted = command.getBooleanValue(0);
        if (!node.node.isCheckable()) {
            lastError = "The node is not checkable";
            return false;
        }
        boolean done = node.node.isChecked() == wanted || node.node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        putKeyed(params, null, done);
        return true;
    }

    /**
     * click: shows the node on screen, then clicks it (or its nearest clickable ancestor); nsClick
     * does not scroll; clickForNewWindow also waits up to 3 s for another window; longClick;
     * click2 taps its center with a gesture; clickDown/clickUp press and release it through the
     * UiAutomator interaction controller (instrumentation mode).
     */
    private boolean click(Command command, String name) {
        UiNode node = queryNode(command);
        Rect r = node.getBounds();
        switch (name) {
            case "click2": {
                Boolean done = ScrollHelper.swipeInterpolated(null, r.centerX(), r.centerY(), r.centerX(), r.centerY(), 20);
                if (done == null) {
                    lastError = ScrollHelper.lastError;
                    return false;
                }
                putKeyed(params, null, done);
                return true;
            }
            case "clickDown":
            case "clickUp": {
                Object controller = DeviceHelper.getInteractionController();
                Object done = new junit.framework.e(controller).D(name.equals("clickDown") ? "touchDown" : "touchUp",
                        new Class[]{int.class, int.class}, new Object[]{r.centerX(), r.centerY()});
                putKeyed(params, null, Boolean.TRUE.equals(done));
                return true;
            }
            case "longClick":
                putKeyed(params, null, clickable(node, true).performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK));
                return true;
            default:
                break;
        }
        if (name.equals("click") && !Boolean.TRUE.equals(ScrollUtils.scrollFullyVisible(node))) {
            node.node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId());
        }
        AccessibilityNodeInfo before = name.equals("clickForNewWindow") ? DeviceHelper.getActiveRootNode() : null;
        boolean done = clickable(node, false).performAction(AccessibilityNodeInfo.ACTION_CLICK);
        if (done && before != null) {
            long deadline = SystemClock.uptimeMillis() + 3000;
            done = false;
            while (!done && SystemClock.uptimeMillis() < deadline) {
                SystemClock.sleep(100);
                AccessibilityNodeInfo now = DeviceHelper.getActiveRootNode();
                done = now != null && (now.getWindowId() != before.getWindowId() || !now.equals(before));
            }
            if (!done) {
                lastError = "No new window after click";
                return false;
            }
        }
        putKeyed(params, null, done);
        return true;
    }

    private static AccessibilityNodeInfo clickable(UiNode node, boolean longClick) {
        AccessibilityNodeInfo n = node.node;
        while (n != null && !(longClick ? n.isLongClickable() : n.isClickable())) {
            n = n.getParent();
        }
        return n != null ? n : node.node;
    }

    private static ClipboardManager clipboard() {
        if (clipboardManager == null) {
            clipboardManager = DeviceHelper.getTargetContext2().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        return (ClipboardManager) clipboardManager;
    }

    private boolean clipboard(Command command, String name) throws JSONException {
        ClipboardManager manager = clipboard();
        switch (name) {
            case "setClipData":
                assertArgCount(command, 1);
                manager.setPrimaryClip(ClipData.newPlainText("text", command.requireString(0)));
                putTrue(params);
                return true;
            case "getClipData":
            case "getClipText": {
                assertArgCount(command, 0);
                ClipData clip = manager.getPrimaryClip();
                CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(DeviceHelper.getTargetContext2());
                if (name.equals("getClipText")) {
                    putKeyed(params, null, text == null ? JSONObject.NULL : text.toString());
                } else {
                    JSONObject o = new JSONObject();
                    o.put("text", text == null ? JSONObject.NULL : text.toString());
                    o.put("label", clip == null || clip.getDescription().getLabel() == null ? JSONObject.NULL : clip.getDescription().getLabel().toString());
                    o.put("mimeType", clip == null ? JSONObject.NULL : clip.getDescription().getMimeType(0));
                    putKeyed(params, null, o);
                }
                return true;
            }
            case "sendClipData": {
                UiNode node = queryNode(command);
                putKeyed(params, null, node.node.performAction(AccessibilityNodeInfo.ACTION_PASTE));
                return true;
            }
            case "clearClipData":
                assertArgCount(command, 0);
                if (Build.VERSION.SDK_INT >= 28) {
                    manager.clearPrimaryClip();
                } else {
                    manager.setPrimaryClip(ClipData.newPlainText("", ""));
                }
                putTrue(params);
                return true;
            default:
                putKeyed(params, null, manager.getClass().getName());
                return true;
        }
    }

    private boolean collectionInfo(Command command) throws JSONException {
        UiNode node = queryNode(command);
        JSONObject o = new JSONObject();
        AccessibilityNodeInfo.CollectionInfo info = node.node.getCollectionInfo();
        AccessibilityNodeInfo.CollectionItemInfo item = node.node.getCollectionItemInfo();
        if (info != null) {
            o.put("rowCount", info.getRowCount()).put("columnCount", info.getColumnCount()).put("hierarchical", info.isHierarchical());
        }
        if (item != null) {
            o.put("rowIndex", item.getRowIndex()).put("columnIndex", item.getColumnIndex());
        }
        if (o.length() == 0) {
            lastError = "No collection information";
            return false;
        }
        putKeyed(params, null, o);
        return true;
    }

    private boolean combineRects(Command command) {
        assertArgCount(command, 0);
        Rect all = null;
        for (Object o : currentContext.getNodes()) {
            Rect b = ((UiNode) o).getBounds();
            if (all == null) {
                all = new Rect(b);
            } else {
                all.union(b);
            }
        }
        if (all == null) {
            lastError = "No node found";
            return false;
        }
        putRetval(params, new JSONArray(java.util.Arrays.asList(all.left, all.top, all.right, all.bottom)));
        return true;
    }

    /** setConfig(key, value), getConfig([key]) (no key: every setting), unsetConfig(key) back to the default. */
    private boolean config(Command command, String name) throws JSONException {
        if (name.equals("getConfig") && command.getArgumentCount() == 0) {
            JSONObject all = new JSONObject();
            for (Object key : Settings2.values.keySet()) {
                all.put((String) key, ((Pair) Settings2.values.get(key)).second);
            }
            putKeyed(params, null, all);
            return true;
        }
        assertArgCount(command, name.equals("setConfig") ? 2 : 1);
        String key = command.requireString(0);
        Pair entry = Settings2.getEntry(key);
        if (entry == null) {
            lastError = Settings2.lastError + ": " + key;
            return false;
        }
        switch (name) {
            case "getConfig":
                putKeyed(params, null, entry.second);
                return true;
            case "unsetConfig":
                Settings2.setValue(key, ((Pair) Settings2.defaults.get(key)).second);
                putTrue(params);
                return true;
            default: {
                Object value = command.getValue(1);
                Command.requireValue(value);
                if (!Settings2.setValue(key, value)) {
                    lastError = Settings2.lastError;
                    return false;
                }
                putTrue(params);
                return true;
            }
        }
    }

    private boolean events(String name) throws JSONException {
        AccessibilityEventHandler handler = AccessibilityEventHandler.getInstance();
        if (name.equals("test:eventOn")) {
            handler.turnOn2();
        } else if (name.equals("test:eventOff")) {
            AccessibilityEventHandler.enabled = false;
        } else {
            int pending;
            synchronized (handler.pendingEvents) {
                pending = handler.pendingEvents.size();
            }
            putKeyed(params, null, new JSONObject().put("enabled", AccessibilityEventHandler.enabled)
                    .put("pending", pending).put("lastPackage", AccessibilityEventHandler.lastPackage == null
                            ? JSONObject.NULL : AccessibilityEventHandler.lastPackage));
            return true;
        }
        putTrue(params);
        return true;
    }

    private boolean examText(Command command, String name) throws JSONException {
        UiNode node = queryNode(command);
        node.refreshNode();
        CharSequence text = name.equals("test:examDesc") ? node.node.getContentDescription() : node.node.getText();
        JSONObject o = new JSONObject();
        o.put("value", text == null ? JSONObject.NULL : text.toString());
        o.put("length", text == null ? 0 : text.length());
        o.put("type", text == null ? JSONObject.NULL : text.getClass().getName());
        o.put("spans", text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), Object.class).length : 0);
        putKeyed(params, null, o);
        return true;
    }

    /** exec(cmd): the output lines of a shell command. */
    private boolean exec(Command command) {
        assertArgCount(command, 1);
        String output = ShellCommands.runShell(command.requireString(0), 10000L);
        if (output == null) {
            lastError = ShellCommands.lastError;
            return false;
        }
        JSONArray lines = new JSONArray();
        for (String line : output.split("\n")) {
            if (!line.isEmpty()) {
                lines.put(line);
            }
        }
        putRetval(params, lines);
        return true;
    }

    private boolean windows(String name) throws JSONException {
        List<AccessibilityWindowInfo> windows = DeviceHelper.getWindows2();
        switch (name) {
            case "test:getAllWindowInfo": {
                JSONArray list = new JSONArray();
                for (AccessibilityWindowInfo w : windows) {
                    Rect b = new Rect();
                    w.getBoundsInScreen(b);
                    AccessibilityNodeInfo root = w.getRoot();
                    list.put(new JSONObject().put("id", w.getId()).put("type", w.getType()).put("layer", w.getLayer())
                            .put("active", w.isActive()).put("focused", w.isFocused())
                            .put("packageName", root == null || root.getPackageName() == null ? JSONObject.NULL : root.getPackageName().toString())
                            .put("bounds", new JSONArray(java.util.Arrays.asList(b.left, b.top, b.right, b.bottom))));
                }
                putRetval(params, list);
                return true;
            }
            case "test:isInputMethod": {
                boolean shown = false;
                for (AccessibilityWindowInfo w : windows) {
                    shown |= w.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD;
                }
                putKeyed(params, null, shown);
                return true;
            }
            case "test:isNavigationBarVisible":
                putKeyed(params, null, DeviceHelper.screenBounds.bottom < DeviceHelper.screenHeight);
                return true;
            default: {
                Resources res = DeviceHelper.getAppContext().getResources();
                int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
                putKeyed(params, null, id > 0 && res.getBoolean(id));
                return true;
            }
        }
    }

    /** getBoolProp([q,] name) on the node, getBoolPropInAncestors([q,] name) on it or any ancestor. */
    private boolean boolProp(Command command, boolean ancestors) {
        UiNode node = queryNodeOptional(command, 1, 1);
        String prop = command.requireString(0);
        boolean found = false;
        for (UiNode n = node; n != null; n = ancestors ? n.getParent() : null) {
            Object value = n.getBooleanProperty(prop);
            if (value == null) {
                lastError = Selector2.sLastError;
                return false;
            }
            if ((Boolean) value) {
                found = true;
                break;
            }
        }
        putKeyed(params, null, found);
        return true;
    }

    private boolean bounds(Command command) {
        ArrayList nodes = queryNodes(command);
        JSONArray all = new JSONArray();
        for (Object o : nodes) {
            Rect b = ((UiNode) o).getBounds();
            all.put(new JSONArray(java.util.Arrays.asList(b.left, b.top, b.right, b.bottom)));
        }
        if (nodes.size() == 1) {
            putRetval(params, all.optJSONArray(0));
        } else {
            putRetval(params, all);
        }
        return true;
    }

    /**
     * getQuery: a query from the node's attributes that KeyBits enables (C, R, T, D); getUniqQuery:
     * the first of resource id and text (getUniqQuery:preferredType first) that finds only this
     * node on screen, with an "&&IX:n" index when none does and getUniqQuery:useOffset is on.
     */
    private boolean getQuery(Command command, boolean unique) {
        UiNode node = queryNode(command);
        AccessibilityNodeInfo n = node.node;
        String pkg = n.getPackageName() == null ? "" : n.getPackageName().toString();
        int maxLength = (Integer) Settings2.getEntry("text:maxQueryLength").second;
        ArrayList terms = new ArrayList();
        KeyBits keys = KeyBits.instance;
        String cls = n.getClassName() == null ? null : Selector2.resolveName(3, n.getClassName().toString(), pkg);
        String res = Selector2.resolveName(2, n.getViewIdResourceName(), pkg);
        String text = node.getText();
        String desc = node.getDescription();
        if (text != null && text.length() > maxLength) {
            text = text.substring(0, maxLength) + "*";
        }
        if (!unique) {
            if (cls != null && keys.isSet("C")) terms.add("C:" + cls);
            if (res != null && keys.isSet("R")) terms.add("R:" + res);
            if (text != null && !text.isEmpty() && keys.isSet("T")) terms.add("T:" + text);
            if (desc != null && !desc.isEmpty() && keys.isSet("D")) terms.add("D:" + desc);
            putKeyed(params, null, join(terms));
            return true;
        }
        ArrayList candidates = new ArrayList();
        boolean textFirst = "text".equals(Settings2.getEntry("getUniqQuery:preferredType").second);
        if (res != null) candidates.add("R:" + res);
        if (text != null && !text.isEmpty()) candidates.add(textFirst ? 0 : candidates.size(), "T:" + text);
        if (desc != null && !desc.isEmpty()) candidates.add("D:" + desc);
        if (cls != null) candidates.add("C:" + cls);
        for (Object q : candidates) {
            ArrayList found = search((String) q);
            if (found.size() == 1 && ((UiNode) found.get(0)).isSameNode(node)) {
                putKeyed(params, null, q);
                return true;
            }
            if ((Boolean) Settings2.getEntry("getUniqQuery:useOffset").second) {
                for (int i = 0; i < found.size(); i++) {
                    if (((UiNode) found.get(i)).isSameNode(node)) {
                        putKeyed(params, null, q + "&&IX:" + i);
                        return true;
                    }
                }
            }
        }
        lastError = "Cannot build a unique query for the node";
        return false;
    }

    private static ArrayList search(String query) {
        try {
            Selector2 selector = AppFinder.select(0, currentContext, query);
            return selector == null ? new ArrayList() : selector.getNodes();
        } catch (errors.NodeNotFoundException e) {
            return new ArrayList();
        }
    }

    private static String join(List terms) {
        StringBuilder sb = new StringBuilder();
        for (Object t : terms) {
            if (sb.length() > 0) {
                sb.append("&&");
            }
            sb.append(t);
        }
        return sb.toString();
    }

    private boolean rootNodes(String name) throws JSONException {
        if (name.equals("test:getRootNode")) {
            AccessibilityNodeInfo root = DeviceHelper.getActiveRootNode();
            if (root == null) {
                lastError = "Cannot locate Root Node";
                return false;
            }
            UiNode node = new UiNode(root);
            setNodes(Collections.singletonList(node));
            putKeyed(params, null, new JSONObject().put("id", node.getHexId())
                    .put("packageName", root.getPackageName() == null ? JSONObject.NULL : root.getPackageName().toString()));
            return true;
        }
        ArrayList roots = new ArrayList();
        for (Object w : DeviceHelper.getWindows2()) {
            AccessibilityNodeInfo root = ((AccessibilityWindowInfo) w).getRoot();
            if (root != null) {
                roots.add(new UiNode(root));
            }
        }
        setNodes(roots);
        putNodes(params, "nodes", roots);
        return true;
    }

    /**
     * getScrollableNodes: the scrollable nodes on screen; test:findLastNode: the last node of the
     * current list; test:findScrollableNodeInXY(x, y): the smallest scrollable node holding the point.
     */
    private boolean scrollables(Command command, String name) {
        if (name.equals("test:findLastNode")) {
            assertArgCount(command, 0);
            UiNode last = AppFinder.pickNode(currentContext.getNodes());
            if (last == null) {
                lastError = AppFinder.sLastError;
                return false;
            }
            setNodes(Collections.singletonList(last));
            putValue(params, "id", last.getHexId());
            return true;
        }
        boolean atPoint = name.equals("test:findScrollableNodeInXY");
        assertArgCount(command, atPoint ? 2 : 0);
        NodeCollector collector = new NodeCollector(0);
        if (Selector2.collectNodes(collector, null) == -1) {
            lastError = Selector2.sLastError;
            return false;
        }
        ArrayList found = new ArrayList();
        for (Object o : collector.nodes) {
            UiNode node = (UiNode) o;
            if (node.node.isScrollable() && (!atPoint || node.getBounds().contains(command.getInt(0), command.getInt(1)))) {
                found.add(node);
            }
        }
        if (atPoint && found.size() > 1) {
            Selector2.sortByArea(found);
            found = new ArrayList(found.subList(0, 1));
        }
        if (found.isEmpty()) {
            lastError = "No scrollable node found";
            return false;
        }
        setNodes(found);
        putValue(params, "count", found.size());
        return true;
    }
}
