package app.accessibility2;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import app.apps.Pair;

import com.lornevan.uiautomator.bootstrap.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import condition.WaitCondition;
import errors.NodeNotFoundException;
import errors.QueryException;

/**
 * The query language of the script engine.
 * <pre>
 * query  := [prefix] group ("||" group)*      prefix "+" = new search (type 2), "*" = read-only
 *                                             match on the current nodes (type 1), none = refine
 *                                             the current nodes (type 0)
 * group  := term ("&&" term)*                 every term of one group must match
 * term   := KEY ":" value
 * </pre>
 * Attribute keys: T text, D description, TD text or description, HT hint, R resource id (".x" =
 * "&lt;pkg&gt;:id/x"), C class (".X" = "android.widget.X"), P package; values take "!", "/regex/",
 * "*x*", "x*", "*x" and "ci:" as SelectorPart and Selector2.normalizePattern read them. IT input
 * type and CC child count take integers with "!", "=", "&lt;", "&gt;"; ID the hex id of a node; B
 * "x,y" (a point inside the node, -1 = any) or "l,t,r,b" (a rect holding it); PP property names
 * ("clickable,!checked", see Selector2.matchFlags) or a mask. NB searches the app's bottom
 * navigation bar (empty value: icons then labels; "icons" or "labels" alone) and SL the nodes of
 * the n-th scrollable container (0 = topmost) instead of the whole window (NavBarSelector).
 * Post-processing keys, run in order after the search: IX index (negative from the end), CH child
 * nodes (1 = direct children, else all descendants), TX / TY the node across that X / Y
 * coordinate, ON one node (min, top, intSect, last, first), TP nodes labelled like a template
 * name, OA sort by area, ST sort mode (0-3), SV set a value on the node, VG view-group level; BQ
 * takes the rest of the query as a sub-query on the nodes found so far.
 */
public final class AppFinder {
    public static String status = "ready";
    public static boolean sVerbose = false;
    public static String sTag = "AppFinder";
    public static String sLastError = "";
    public static String lastError = "";
    public static String defaultLabel = "T";

    static final String[] KEYS = {"T", "D", "TD", "HT", "R", "C", "P", "IT", "CC", "ID", "B", "PP", "NB", "SL",
            "IX", "CH", "TX", "TY", "ON", "TP", "OA", "ST", "SV", "VG", "BQ"};
    static final String[] PROPS = {"checkable", "checked", "focusable", "focused", "selected", "clickable",
            "longClickable", "enabled", null, "scrollable", "visible", "editable", "progressible", "interactive"};

    /** {Integer type, String rest}: "+" gives type 2, "*" type 1, no prefix type 0. */
    public static Object[] parseQuery(String query) {
        String q = query.trim();
        if (q.startsWith("+")) {
            return new Object[]{2, q.substring(1).trim()};
        }
        if (q.startsWith("*")) {
            return new Object[]{1, q.substring(1).trim()};
        }
        return new Object[]{0, q};
    }

    public static Object[] parseQueryHeader(String query) {
        return parseQuery(query);
    }

    /**
     * The query split into groups of {key, value} terms, or null with lastError when it is not a
     * query (so "up" or "hello" are arguments, not queries).
     */
    public static Object find(String query, Boolean quiet) {
        ArrayList groups = new ArrayList();
        String rest = query.trim();
        if (rest.isEmpty()) {
            return fail("Empty query");
        }
        ArrayList group = new ArrayList();
        groups.add(group);
        while (!rest.isEmpty()) {
            int colon = rest.indexOf(':');
            if (colon <= 0) {
                return fail("Invalid query: " + query);
            }
            String key = rest.substring(0, colon).trim();
            if (!Arrays.asList(KEYS).contains(key)) {
                return fail("Unknown query key: " + key);
            }
            String value;
            rest = rest.substring(colon + 1);
            if (key.equals("BQ")) {
                value = rest;
                rest = "";
            } else {
                int and = rest.indexOf("&&");
                int or = rest.indexOf("||");
                int end = and == -1 ? or : or == -1 ? and : Math.min(and, or);
                value = end == -1 ? rest : rest.substring(0, end);
                String next = end == -1 ? "" : rest.substring(end, end + 2);
                rest = end == -1 ? "" : rest.substring(end + 2).trim();
                if (next.equals("||")) {
                    group.add(new String[]{key, value.trim()});
                    group = new ArrayList();
                    groups.add(group);
                    continue;
                }
            }
            group.add(new String[]{key, value.trim()});
        }
        if (quiet == null || !quiet) {
            Logger.debug("query " + query + ": " + groups.size() + " group(s)");
        }
        return groups;
    }

    private static Object fail(String message) {
        lastError = message;
        sLastError = message;
        return null;
    }

    /**
     * A selector bound to the active window with the query's conditions; null with sLastError
     * when the query is invalid or uses one of the rejected keys.
     */
    public static Selector2 buildSelector(String query, Object[] rejectedKeys) {
        List rejected = rejectedKeys != null && rejectedKeys.length > 0 ? Arrays.asList((String[]) rejectedKeys[0]) : null;
        ArrayList groups = (ArrayList) find(query, Boolean.TRUE);
        if (groups == null) {
            return null;
        }
        Selector2 selector = new Selector2((NodeMatcher2) null);
        String pkg = selector.mPackageName;
        for (Object g : groups) {
            for (Object t : (List) g) {
                String[] term = (String[]) t;
                if (term[0].equals("P")) {
                    pkg = term[1];
                }
            }
        }
        for (int i = 0; i < groups.size(); i++) {
            ArrayList conditions;
            if (i == 0) {
                conditions = selector.mCurrentGroup;
            } else {
                conditions = new ArrayList();
                selector.mConditionGroups.add(conditions);
            }
            for (Object t : (List) groups.get(i)) {
                String[] term = (String[]) t;
                if (rejected != null && rejected.contains(term[0])) {
                    fail("Key " + term[0] + " is not allowed here");
                    return null;
                }
                if (!addTerm(selector, conditions, term[0], term[1], pkg)) {
                    if (sLastError.isEmpty()) {
                        fail("Invalid value for " + term[0] + ": " + term[1]);
                    }
                    lastError = sLastError;
                    return null;
                }
            }
        }
        return selector;
    }

    private static boolean addTerm(Selector2 selector, ArrayList conditions, String key, String value, String pkg) {
        sLastError = "";
        int textType;
        switch (key) {
            case "T": textType = 4; break;
            case "D": textType = 5; break;
            case "TD": textType = 12; break;
            case "HT": textType = 13; break;
            case "R": textType = 2; break;
            case "C": textType = 3; break;
            case "P": textType = 1; break;
            case "IT":
                return selector.addValueCondition(7, value);
            case "CC":
                return selector.addValueCondition(8, value);
            case "ID":
                try {
                    return selector.addValueCondition(9, Integer.toString((int) Long.parseLong(value, 16)));
                } catch (NumberFormatException e) {
                    return false;
                }
            case "B":
                return addBounds(selector, value);
            case "NB":
            case "SL": {
                NavBarSelector matcher = new NavBarSelector(key, 1, key.equals("NB") ? 0 : 1);
                if (!matcher.checkNodes(value.isEmpty() ? new ArrayList() : new ArrayList(Arrays.asList(value)))) {
                    sLastError = matcher.description;
                    return false;
                }
                selector.setRoot(matcher);
                return true;
            }
            case "PP": {
                Integer mask = parseProperties(value);
                if (mask == null) {
                    return false;
                }
                SelectorPart part = new SelectorPart();
                part.type = 10;
                part.matchType = 8;
                part.value = mask;
                Selector2.putCondition(conditions, part);
                return true;
            }
            default:
                return addExpansion(selector, key, value);
        }
        String v = Selector2.normalizePattern(textType, value);
        String not = "";
        if (v.startsWith("!")) {
            not = "!";
            v = v.substring(1).trim();
        }
        if (v.startsWith(".") && v.length() > 1) {
            if (textType == 2 && pkg != null) {
                v = pkg + ":id/" + v.substring(1);
            } else if (textType == 3) {
                v = "android.widget" + v;
            }
        }
        SelectorPart part = new SelectorPart();
        try {
            if (!part.parse(textType, not + v)) {
                return false;
            }
        } catch (RuntimeException e) {
            sLastError = "Invalid pattern: " + e.getMessage();
            return false;
        }
        Selector2.putCondition(conditions, part);
        return true;
    }

    private static boolean addBounds(Selector2 selector, String value) {
        String[] parts = value.replaceAll("[\\[\\]()\\s]", "").split(",");
        ElementLocation location = new ElementLocation();
        try {
            if (parts.length == 2) {
                location.point = new Point(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            } else if (parts.length == 4) {
                location.rect = new Rect(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        selector.addBoundsCondition(location);
        return true;
    }

    /** Required names in the low 16 bits, "!name" in the high 16 bits; a number is taken as the mask. */
    static Integer parseProperties(String value) {
        try {
            return value.startsWith("0x") ? (int) Long.parseLong(value.substring(2), 16) : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // names
        }
        int mask = 0;
        for (String name : value.split(",")) {
            name = name.trim();
            boolean not = name.startsWith("!");
            if (not) {
                name = name.substring(1).trim();
            }
            int bit = Arrays.asList(PROPS).indexOf(name);
            if (bit < 0) {
                sLastError = "Unknown property: " + name;
                return null;
            }
            mask |= (1 << bit) << (not ? 16 : 0);
        }
        return mask;
    }

    private static boolean addExpansion(Selector2 selector, String key, String value) {
        try {
            switch (key) {
                case "IX": selector.addCondition(2, Integer.parseInt(value)); return true;
                case "CH": selector.addCondition(2048, Integer.parseInt(value)); return true;
                case "TX": selector.addCondition(4, Integer.parseInt(value)); return true;
                case "TY": selector.addCondition(8, Integer.parseInt(value)); return true;
                case "ON": selector.addCondition(16, value); return true;
                case "TP": selector.addCondition(8192, value); return true;
                case "OA": selector.addCondition(4096, value); return true;
                case "ST": selector.addCondition(32, Integer.parseInt(value)); return true;
                case "SV": selector.addCondition(262144, value); return true;
                case "VG": selector.addCondition(1024, Integer.parseInt(value)); return true;
                case "BQ": selector.addCondition(32768, value); return true;
                default: return false;
            }
        } catch (NumberFormatException e) {
            sLastError = "Expect integer for " + key;
            return false;
        }
    }

    public static void prepareSelector(boolean verbose, Object tag, Selector2 selector) {
        if (verbose) {
            Logger.debug((tag != null ? tag : sTag) + ": search " + selector + " " + selector.mConditionQueue);
        }
    }

    private static int searchInterval() {
        Pair entry = Settings2.getEntry("selector:searchTimeoutInterval");
        return entry != null ? (Integer) entry.second : 300;
    }

    /**
     * A new search over the windows, retried until timeout ms have passed. Null with lastError
     * when the query is invalid or the windows cannot be read; NodeNotFoundException when nothing
     * matches.
     */
    public static Selector2 select(int timeout, Selector2 base, String query) {
        long deadline = SystemClock.uptimeMillis() + Math.max(timeout, 0);
        while (true) {
            Selector2 selector = buildSelector(query, null);
            if (selector == null) {
                return null;
            }
            prepareSelector(sVerbose, null, selector);
            int found = selector.findNodes(true, true);
            selector.mState = 2;
            if (found > 0) {
                return selector;
            }
            if (found == -1) {
                lastError = Selector2.sLastError;
                return null;
            }
            if (SystemClock.uptimeMillis() >= deadline) {
                throw new NodeNotFoundException();
            }
            SystemClock.sleep(searchInterval());
        }
    }

    /** The nodes of list that the query matches, in a selector; exceptions as select. */
    public static Selector2 selectFrom(Selector2 base, String query, ArrayList list) {
        Selector2 selector = buildSelector(query, null);
        if (selector == null) {
            return null;
        }
        selector.mState = 2;
        int found = selector.filterNodes(true, list);
        if (found == 0) {
            throw new NodeNotFoundException();
        }
        if (found == -1) {
            lastError = Selector2.sLastError;
            return null;
        }
        return selector;
    }

    /** Polls the query until it finds a node; null with lastError after ms. */
    public static Object waitForQuery(int ms, Selector2 base, String query) {
        long deadline = SystemClock.uptimeMillis() + ms;
        Object[] q = parseQuery(query);
        while (true) {
            try {
                Selector2 selector = (Integer) q[0] == 2 ? select(0, base, (String) q[1])
                        : selectFrom(base, (String) q[1], base.getNodes());
                if (selector == null) {
                    return null;
                }
                return selector.getNodes();
            } catch (NodeNotFoundException e) {
                if (SystemClock.uptimeMillis() >= deadline) {
                    lastError = "Timeout waiting for query: " + query;
                    return null;
                }
            }
            SystemClock.sleep(searchInterval());
        }
    }

    /** Polls the node the query finds (null once it is gone) until the condition holds; throws after ms. */
    public static void waitForCondition(Object[] query, int ms, WaitCondition condition) {
        long deadline = SystemClock.uptimeMillis() + ms;
        while (true) {
            UiNode node;
            try {
                Selector2 selector = select(0, null, (String) query[1]);
                node = selector == null ? null : selector.getFirstNode();
            } catch (NodeNotFoundException e) {
                node = null;
            }
            if (condition.isMet(node)) {
                return;
            }
            if (SystemClock.uptimeMillis() >= deadline) {
                lastError = "Timeout: the condition was not met";
                throw new QueryException(lastError);
            }
            SystemClock.sleep(searchInterval());
        }
    }

    /**
     * Nodes across the first node's column (mode 1, intersectX) or row (mode 2, intersectY),
     * widened by selector:intersectForgiveMargin; null with lastError when the windows cannot be
     * read.
     */
    public static List collectNodes(Selector2 context, int mode) {
        Rect r = context.getFirstNode().getBounds();
        Pair entry = Settings2.getEntry("selector:intersectForgiveMargin");
        int margin = entry != null ? (Integer) entry.second : 10;
        WindowNodeCollector collector = new WindowNodeCollector(0);
        collector.store = context;
        collector.primaryNodes = new ArrayList();
        collector.primaryBounds = mode == 1
                ? new Rect(r.left - margin, Integer.MIN_VALUE / 2, r.right + margin, Integer.MAX_VALUE / 2)
                : new Rect(Integer.MIN_VALUE / 2, r.top - margin, Integer.MAX_VALUE / 2, r.bottom + margin);
        if (Selector2.collectNodes(collector, null) == -1) {
            lastError = Selector2.sLastError;
            return null;
        }
        return collector.primaryNodes;
    }

    /**
     * reduceNodes: drops nodes that repeat earlier bounds, nodes bigger than
     * reduceNodes:bigNodeRatio percent of the screen and, with reduceNodes:removeEmptyNodes, nodes
     * without text or description (interactive ones stay with reduceNodes:includeActionNodes).
     * False when nothing would be left.
     */
    public static boolean filterList(ArrayList nodes) {
        int ratio = (Integer) Settings2.getEntry("reduceNodes:bigNodeRatio").second;
        boolean removeEmpty = (Boolean) Settings2.getEntry("reduceNodes:removeEmptyNodes").second;
        boolean keepActions = (Boolean) Settings2.getEntry("reduceNodes:includeActionNodes").second;
        long screenArea = (long) DeviceHelper.screenWidth * DeviceHelper.screenHeight;
        ArrayList kept = new ArrayList();
        ArrayList seen = new ArrayList();
        for (Object o : nodes) {
            UiNode node = (UiNode) o;
            Rect b = node.getBounds();
            if (seen.contains(b) || (long) b.width() * b.height() * 100 > screenArea * ratio) {
                continue;
            }
            boolean empty = isEmpty(node.getText()) && isEmpty(node.getDescription());
            if (removeEmpty && empty && !(keepActions && UiNode.isInteractive(node.node))) {
                continue;
            }
            seen.add(b);
            kept.add(node);
        }
        if (kept.isEmpty()) {
            lastError = "No node left";
            return false;
        }
        nodes.clear();
        nodes.addAll(kept);
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Children of the selector's first node: mode 1 direct children, else every descendant. */
    public static ArrayList getChildNodes(Selector2 selector, int mode) {
        UiNode first = selector.getFirstNode();
        ArrayList list = new ArrayList();
        if (mode == 1) {
            for (int i = 0; i < first.node.getChildCount(); i++) {
                if (first.node.getChild(i) != null) {
                    list.add(new UiNode(first.node.getChild(i)));
                }
            }
        } else {
            NodeCollector collector = new NodeCollector(0);
            Selector2.collectNodes(collector, first.node);
            list.addAll(collector.nodes);
            if (!list.isEmpty()) {
                list.remove(0);
            }
        }
        if (list.isEmpty()) {
            sLastError = "No child node found";
            return null;
        }
        return list;
    }

    /** The first node whose X (axis 1) or Y (axis 2) range holds pos. */
    public static UiNode findNodeAt(Selector2 selector, int axis, int pos) {
        for (Iterator it = selector.getNodes().iterator(); it.hasNext(); ) {
            UiNode node = (UiNode) it.next();
            Rect b = node.getBounds();
            if (axis == 1 ? b.left <= pos && pos <= b.right : b.top <= pos && pos <= b.bottom) {
                return node;
            }
        }
        sLastError = "No node found at " + (axis == 1 ? "X " : "Y ") + pos;
        return null;
    }

    /** A zero-based position ("0", "1", ...); -1 when the text is not one. */
    public static int parseLocation(String text) {
        try {
            int position = Integer.parseInt(text.trim());
            return position >= 0 ? position : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean shouldSort(List list) {
        return list.size() > 1;
    }

    public static UiNode pickNode(List list) {
        if (list.isEmpty()) {
            sLastError = "No element is defined";
            return null;
        }
        return (UiNode) list.get(list.size() - 1);
    }

    /** The nodes of list whose text or description holds the template name, case-insensitive. */
    public static Selector2 selectByRule(Selector2 selector, String rule, List list) {
        Selector2 byRule = buildSelector("TD:ci:*" + rule + "*", null);
        if (byRule == null) {
            return null;
        }
        int found = byRule.filterNodes(false, list);
        if (found <= 0) {
            sLastError = "No node matches template " + rule;
            return null;
        }
        return byRule;
    }
}
