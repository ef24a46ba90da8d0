/*
 * Finds accessibility nodes on screen that satisfy a set of filter conditions, then narrows or
 * transforms the matches through a queue of follow-up steps. A selector starts from the active
 * window's root node and a root NodeMatcher2. Filters are SelectorPart objects held in condition
 * groups: a node matches if it passes every filter in at least one group. findNodes walks the
 * window trees depth-first, keeps the nodes that matchesNode accepts and stores them in
 * mMatchedNodes; expandNodes then runs the queued steps in the order they were added. Errors are
 * reported through the shared static sLastError, together with a return of -1 or null, or through
 * SelectorException and NodeNotFoundException.
 */
package app.accessibility2;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.accessibility.AccessibilityNodeInfo;

import app.apps.Command;
import app.apps.Pair;
import app.apps.ValueParser;
import app.camera.util.BitmapSource;
import scroll.Action;
import errors.NodeNotFoundException;
import errors.SelectorException;

import com.lornevan.uiautomator.bootstrap.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class Selector2 {
    /**
     * Root of the active window, taken when the selector is built or shared from the parent
     * selector; the constructors throw if it is null.
     */
    public AccessibilityNodeInfo mRootNode;
    /**
     * Package of mRootNode. getRootNodes uses it to look up window roots when no package condition
     * applies.
     */
    public String mPackageName = null;
    /**
     * Groups of filters that are alternatives. A node passes if every filter in any one group
     * matches it. The constructors always add mCurrentGroup as the first group.
     */
    public final ArrayList mConditionGroups = new ArrayList();
    /**
     * Group created by the constructor. addBoundsCondition writes only to this group, while
     * addValueCondition writes to every group.
     */
    public final ArrayList mCurrentGroup;
    /**
     * Result list returned by getNodes. findNodes, filterNodes and setNodes clear and refill it.
     */
    public final ArrayList mMatchedNodes = new ArrayList();
    /**
     * Search state. getNodes runs its lazy search only while this is 1, and it sets the state to 2
     * first, so a later call does not search again.
     */
    public int mState;
    /**
     * Matcher every node must pass before the filter groups are checked, unless sSearchFlag is
     * non-zero. setRoot links it back to this selector.
     */
    public NodeMatcher2 mRoot = null;
    /**
     * Queue of follow-up steps, stored as (condition, argument) pairs, that expandNodes runs over
     * the matches.
     */
    public final ConditionFlags mConditionQueue;
    /**
     * When set, this node replaces the search results: getFirstNode returns it, and getNodes
     * returns a one-element list that holds it.
     */
    public UiNode mAnchor = null;
    /**
     * Selector this one was copied from. When it is set, getRootNodes ignores the package
     * condition and uses the copied mPackageName.
     */
    public Selector2 mParent = null;

    /**
     * Tests a node against a bitmask of boolean properties. With z false every selected property
     * must be true, and with z true every selected one must be false. For example, flags 32|16
     * with z false passes only nodes that are both clickable and selected.
     */
    public static boolean matchFlags(AccessibilityNodeInfo node, int flags, boolean z) {
        // If bit 8192 is present, only interactivity is tested and the method returns at once, so
        // any other bits in the mask are ignored.
        if ((flags & 8192) != 0) {
            return z != UiNode.isInteractive(node);
        }
        // z == false requires the property to be set, z == true requires it to be unset
        if (((flags & 1) != 0) && (node.isCheckable() ? z : !z)) {
            return false;
        }
        if (((flags & 2) != 0) && (node.isChecked() ? z : !z)) {
            return false;
        }
        if (((flags & 32) != 0) && (node.isClickable() ? z : !z)) {
            return false;
        }
        if (((flags & 2048) != 0) && (node.isEditable() ? z : !z)) {
            return false;
        }
        if (((flags & 128) != 0) && (node.isEnabled() ? z : !z)) {
            return false;
        }
        if (((flags & 16) != 0) && (node.isSelected() ? z : !z)) {
            return false;
        }
        if (((flags & 512) != 0) && (node.isScrollable() ? z : !z)) {
            return false;
        }
        if (((flags & 4) != 0) && (node.isFocusable() ? z : !z)) {
            return false;
        }
        if (((flags & 8) != 0) && (node.isFocused() ? z : !z)) {
            return false;
        }
        if (((flags & 64) != 0) && (node.isLongClickable() ? z : !z)) {
            return false;
        }
        if ((flags & 4096) != 0) {
            boolean progressible;
            // The action list with ACTION_SET_PROGRESS is read only on API 24 and later. Older
            // versions report the check as unsupported and treat the node as not progressible.
            if (Build.VERSION.SDK_INT >= 24) {
                progressible = node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
            } else {
                UiNode.reportUnsupported("isProgressible");
                progressible = false;
            }
            if (progressible ? z : !z) {
                return false;
            }
        }
        // Visibility is checked last and uses the same polarity as the other bits. Without bit
        // 1024, a node that passed the earlier checks matches.
        return (flags & 1024) == 0 || (node.isVisibleToUser() ? !z : z);
    }

    /**
     * Compares a node's text, and optionally a second text, against a filter. matchType 1 to 4
     * mean equals, startsWith, endsWith and contains on the trimmed strings, and 5 means a regex
     * find. The filter passes if either text hits, and isNot inverts the outcome.
     */
    public static boolean matchText(String str, String str2, SelectorPart nodeFilter) {
        boolean endsWith;
        boolean startsWith;
        boolean z;
        boolean z2 = str2 != null;
        String unescapeTokens;
        // Regex filters keep a compiled Pattern in value, so only literal filters read value as a
        // String. When sDecodeValues is set, the literal is first passed through
        // Command.unescapeTokens.
        if (nodeFilter.matchType != 5) {
            unescapeTokens = (String) nodeFilter.value;
            if (sDecodeValues) {
                unescapeTokens = Command.unescapeTokens(unescapeTokens);
            }
        } else {
            unescapeTokens = null;
        }
        // A null primary text fails even for a negated filter. matchesNode replaces null with an
        // empty string before calling, so this only affects other callers.
        if (str == null) {
            Logger.debug("matchText obtain null in value");
            return false;
        }
        String trim = str.trim();
        // With no second text, the empty string stands in for it, but the z2 guard on the final
        // line keeps its result from counting.
        String trim2 = z2 ? str2.trim() : "";
        switch (nodeFilter.matchType) {
            case 1:
                startsWith = trim.equals(unescapeTokens);
                endsWith = trim2.equals(unescapeTokens);
                z = startsWith;
                break;
            case 2:
                startsWith = trim.startsWith(unescapeTokens);
                endsWith = trim2.startsWith(unescapeTokens);
                z = startsWith;
                break;
            case 3:
                startsWith = trim.endsWith(unescapeTokens);
                endsWith = trim2.endsWith(unescapeTokens);
                z = startsWith;
                break;
            case 4:
                startsWith = trim.contains(unescapeTokens);
                endsWith = trim2.contains(unescapeTokens);
                z = startsWith;
                break;
            // find() succeeds on a match anywhere in the text. A filter that must cover the whole
            // value needs its own ^ and $ anchors, as normalizePattern adds.
            case 5:
                z = ((Pattern) nodeFilter.value).matcher(trim).find();
                endsWith = ((Pattern) nodeFilter.value).matcher(trim2).find();
                break;
            default:
                Logger.debug("Invalid type is found: " + nodeFilter.matchType);
                return false;
        }
        // Example: a contains filter "Save" with text "Save file" and description null gives z
        // true, so the filter passes, or fails if isNot is set.
        return nodeFilter.isNot ? !(z || (z2 && endsWith)) : z || (z2 && endsWith);
    }

    static {
        // A single listener instance is registered for four selector settings, so a change to any
        // of them goes to the same ConfigApplier.
        ConfigApplier configApplier = new ConfigApplier(2);
        Settings2.registerListener("selector:viewGroupWidthRatio", configApplier);
        Settings2.registerListener("selector:templateSearchType", configApplier);
        Settings2.registerListener("selector:searchAllNodes", configApplier);
        Settings2.registerListener("selector:allowDelayedSearch", configApplier);
    }

    /**
     * Builds a selector on the currently active window. It fills the shared sAccessHelper and
     * sConfig on first use, creates the first, empty filter group and installs the given matcher,
     * or a match-all default when it is null.
     */
    public Selector2(NodeMatcher2 nodeMatcher) {
        if (sAccessHelper == null) {
            sAccessHelper = DeviceHelper.getInstance();
        }
        this.mConditionQueue = new ConditionFlags(this);
        if (KeyBits.instance == null) {
            KeyBits keyBits = new KeyBits();
            keyBits.reset();
            KeyBits.instance = keyBits;
        }
        sConfig = KeyBits.instance;
        // Throws NullPointerException when there is no active root or it has no package name, so a
        // selector never exists without a window to search.
        this.mRootNode = DeviceHelper.getActiveRootNode();
        if (this.mRootNode != null) {
            this.mPackageName = (String) this.mRootNode.getPackageName();
        }
        if (this.mRootNode == null || this.mPackageName == null) {
            throw new NullPointerException("Root node or getPackageName returns null");
        }
        this.mCurrentGroup = new ArrayList();
        // mCurrentGroup is registered as the first group, so later filters written into it apply
        // without any extra step.
        this.mConditionGroups.add(this.mCurrentGroup);
        setRoot(nodeMatcher);
    }

    /**
     * Builds a child selector that shares the parent's window root, package and root matcher. A
     * null argument instead builds a standalone selector on the active window.
     */
    public Selector2(Selector2 selector2) {
        boolean z;
        if (selector2 != null) {
            z = true;
        } else {
            z = false;
        }
        if (sAccessHelper == null) {
            sAccessHelper = DeviceHelper.getInstance();
        }
        if (KeyBits.instance == null) {
            KeyBits keyBits = new KeyBits();
            keyBits.reset();
            KeyBits.instance = keyBits;
        }
        sConfig = KeyBits.instance;
        this.mConditionQueue = new ConditionFlags(this);
        if (z) {
            this.mRootNode = selector2.mRootNode;
            this.mPackageName = selector2.mPackageName;
            this.mCurrentGroup = new ArrayList();
            this.mConditionGroups.add(this.mCurrentGroup);
            // setRoot points the shared matcher's parent at this new selector. findNodes then
            // delegates to whichever selector adopted the matcher last.
            setRoot(selector2.mRoot);
            // Setting mParent stops getRootNodes from reading this selector's package condition;
            // the package copied from the parent is used instead.
            this.mParent = selector2;
            return;
        }
        // This branch does not call setRoot, so mRoot stays null and setRoot must be called before
        // matchesNode or findNodes runs.
        this.mRootNode = DeviceHelper.getActiveRootNode();
        if (this.mRootNode != null) {
            this.mPackageName = (String) this.mRootNode.getPackageName();
        }
        if (this.mRootNode == null || this.mPackageName == null) {
            throw new NullPointerException("Root node or getPackageName returns null");
        }
        this.mCurrentGroup = new ArrayList();
        this.mConditionGroups.add(this.mCurrentGroup);
    }

    public static void sortByY(List list) {
        if (list != null && list.size() > 1) {
            Collections.sort(list, new NodeComparator(1));
        }
    }

    public static void sortByArea(List list) {
        if (list != null && list.size() > 1) {
            Collections.sort(list, new NodeComparator(2));
        }
    }

    /**
     * Sorts the list in place by mode: 0 leaves it as is, 1 calls sortByX, 2 calls sortByY, and 3
     * calls sortByArea. Any other mode sets sLastError and returns false, which expandNodes
     * reports as a failed step.
     */
    public static boolean sortNodes(int i, List list) {
        boolean z = true;
        switch (i) {
            default:
                sLastError = "Invalid sort mode";
                return false;
            case 0:
                return z;
            case 1:
                sortByX(list);
                return z;
            case 2:
                sortByY(list);
                return z;
            case 3:
                sortByArea(list);
                return z;
        }
    }

    /**
     * Shortens a name for display. Mode 2 replaces the first "<package>:id/" with ".", and mode 3
     * replaces the first "android.widget." with ".". Any other mode returns the name unchanged,
     * and null stays null.
     */
    public static String resolveName(int i, String str, String str2) {
        if (str == null) {
            return null;
        }
        switch (i) {
            case 2:
                // Example: with package "com.example", the name "com.example:id/title" becomes
                // ".title".
                return replaceFirstLiteral(str, str2 + ":id/", ".");
            case 3:
                // Example: "android.widget.Button" becomes ".Button".
                return replaceFirstLiteral(str, "android.widget.", ".");
            default:
                return str;
        }
    }

    /**
     * Turns a "ci:" value for a text filter into a case-insensitive literal regex, written between
     * slashes. Example: "ci:Ok" becomes "/^(?i)\QOk\E$/". A leading '*' drops the ^ anchor and a
     * trailing '*' drops the $ anchor, so "ci:*ok*" becomes "/(?i)\Qok\E/".
     */
    public static String normalizePattern(int i, String str) {
        // Values of three characters or fewer cannot hold "ci:" plus a body. Values that start
        // with '/' are left as they are.
        if (str.length() <= 3 || str.charAt(0) == '/') {
            return str;
        }
        // Only filter types 4, 5, 12, 14 and 15 are converted. These are the text, description and
        // combined-text types that matchesNode compares as strings.
        if (i != 4 && i != 5 && i != 12 && i != 14 && i != 15) {
            return str;
        }
        // A "ci:" prefix turns the value into a case-insensitive literal pattern
        boolean caseInsensitive = str.charAt(2) == ':' && str.substring(0, 2).equals("ci");
        if (!caseInsensitive) {
            return str;
        }
        String substring = str.substring(3);
        String str2 = "/^";
        String str3 = "/";
        // A leading '*' allows the match to start anywhere, so the start anchor "/^" is reduced to
        // "/".
        if (substring.charAt(0) == '*') {
            substring = substring.substring(1);
            str2 = "/";
        }
        Logger.debug("pre: " + str2 + ", post = " + str3);
        int length = substring.length();
        // A trailing '*' is removed and keeps the end open. Without it, "$/" anchors the match at
        // the end of the text.
        if (length == 0 || substring.charAt(length - 1) == '*') {
            if (length > 1) {
                substring = substring.substring(0, length - 1);
            }
        } else {
            str3 = "$/";
        }
        // \Q and \E quote the body, so characters such as '.' or '(' in the value are matched
        // literally and not as regex syntax.
        if (caseInsensitive) {
            str2 = str2 + "(?i)";
        }
        if (caseInsensitive) {
            str2 = str2 + "\\Q";
            str3 = "\\E" + str3;
        }
        Logger.debug("pre: " + str2 + ", str:" + substring + ", post = " + str3);
        return str2 + substring + str3;
    }

    /**
     * Replaces the first literal occurrence of str2 in str. Pattern.quote stops dots in package
     * names from acting as wildcards.
     */
    public static String replaceFirstLiteral(String str, String str2, String replacement) {
        return Pattern.compile(Pattern.quote(str2)).matcher(str).replaceFirst(replacement);
    }

    /**
     * Adds the key only when the value is non-null. A JSONException is ignored, so the object is
     * then left without that key.
     */
    public static void putIfNotNull(JSONObject jSONObject, String str, Object obj) {
        if (obj == null) {
            return;
        }
        try {
            jSONObject.put(str, obj);
        } catch (JSONException e) {
        }
    }

    /**
     * Collects the subtree of an ancestor found at a ViewGroup level. It walks up from uiNode with
     * a ViewGroupLevelQuery, reads the chosen ancestor from the query's group field, and gathers
     * its descendants.
     */
    public static ArrayList getViewGroupNodes(UiNode uiNode, int i) {
        ViewGroupLevelQuery levelQuery = new ViewGroupLevelQuery(i);
        // If no ancestor matched the level query, the method returns null with sLastError set;
        // expandNodes reports this as a failed step.
        if (countAncestors(uiNode, levelQuery) == 0) {
            sLastError = "Cannot find ViewGroup level";
            return null;
        }
        UiNode group = levelQuery.group;
        NodeCollector nodeCollector = new NodeCollector(0);
        // collectOrThrow raises SelectorException or NodeNotFoundException when the collection
        // fails or is empty, so nodes always has at least one element below.
        collectOrThrow(nodeCollector, group.node);
        ArrayList nodes = nodeCollector.nodes;
        // Makes sure the group node itself is first in the result, adding it at index 0 if the
        // collector did not put it there.
        if (!((UiNode) nodes.get(0)).isSameNode(group)) {
            nodes.add(0, group);
        }
        return nodes;
    }

    /**
     * Chooses the package whose window roots are searched and returns those roots. It returns
     * null, with sLastError set, when no windows can be found even after the fallbacks.
     */
    public static ArrayList getRootNodes(Selector2 selector2) {
        String str;
        if (selector2 != null) {
            Object result;
            // Only a top-level selector, with no parent, uses its type-1 filter value as the
            // package. matchesNode skips type-1 filters, so the package filter acts only here.
            if (selector2.mParent == null && (result = selector2.findConditionValue()) != null) {
                str = result.toString();
            } else {
                str = null;
            }
            if (str == null) {
                str = selector2.mPackageName;
            }
        } else {
            str = null;
        }
        if (str == null) {
            str = DeviceHelper.getCurrentPackageName();
        }
        ArrayList findRootsByPackage = DeviceHelper.findRootsByPackage(str);
        if (findRootsByPackage.isEmpty()) {
            // Windows may not be published yet, so the lookup is retried once after 250 ms.
            SystemClock.sleep(250);
            findRootsByPackage = DeviceHelper.findRootsByPackage(str);
            if (findRootsByPackage.isEmpty()) {
                // Last fallback: the current foreground package. Its name is the one shown in the
                // error if this lookup also finds nothing.
                String str2 = DeviceHelper.getCurrentPackageName();
                findRootsByPackage = DeviceHelper.findRootsByPackage(str2);
                if (findRootsByPackage.isEmpty()) {
                    DeviceHelper.lastError = "Cannot find package name: " + str2;
                    sLastError = DeviceHelper.lastError;
                    return null;
                }
            }
        }
        // Returns a new list, so callers can change it without touching the list that DeviceHelper
        // returned.
        return new ArrayList(findRootsByPackage);
    }

    /**
     * Keeps the nodes from list that matchesNode accepts, storing them in mMatchedNodes. It
     * returns 0 with sLastError set when none match, -1 when z requests expansion and expandNodes
     * fails, and otherwise the number of matches.
     */
    public final int filterNodes(boolean z, List list) {
        int i = 0;
        // The input is copied before mMatchedNodes is cleared, so a caller may pass this
        // selector's own result list.
        ArrayList arrayList = new ArrayList(list);
        this.mMatchedNodes.clear();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            UiNode uiNode = (UiNode) it.next();
            if (matchesNode(uiNode.node)) {
                i++;
                this.mMatchedNodes.add(uiNode);
            }
        }
        if (this.mMatchedNodes.isEmpty()) {
            sLastError = "No node found";
            return i;
        } else if (!z || expandNodes()) {
            return this.mMatchedNodes.size();
        } else {
            sLastError = sLastError;
            return -1;
        }
    }

    /**
     * Depth-first search driven by a NodeQuery, whose store holds the owning Selector2. The search
     * starts from the given node, or from every window root when that node is null, and returns
     * the number of matches, or -1 when no roots are found.
     */
    public static int collectNodes(NodeQuery nodeQuery, AccessibilityNodeInfo accessibilityNodeInfo) {
        Selector2 selector2 = (Selector2) nodeQuery.store;
        AccessibilityNodeInfo node = nodeQuery.getNode();
        List singletonList;
        int i = 0;
        boolean isGroup = nodeQuery.isGroup();
        // Group queries and the sIncludeInvisible setting both let the walk descend into children
        // that are not visible to the user.
        boolean z = isGroup || sIncludeInvisible;
        ArrayList arrayList = new ArrayList();
        // A supplied start node limits the search to that subtree. Without one, all roots of the
        // package chosen by getRootNodes are searched.
        if (accessibilityNodeInfo != null) {
            singletonList = Collections.singletonList(accessibilityNodeInfo);
        } else {
            singletonList = getRootNodes(selector2);
            if (singletonList == null) {
                return -1;
            }
        }
        Iterator it = singletonList.iterator();
        while (it.hasNext()) {
            Stack stack = new Stack();
            stack.push((AccessibilityNodeInfo) it.next());
            // The walk stops early as soon as the query reports that it is finished. onFinish
            // still receives the matches collected up to that point.
            while (!stack.isEmpty() && !nodeQuery.isFinished()) {
                AccessibilityNodeInfo a11yNode = (AccessibilityNodeInfo) stack.pop();
                // Nodes without a class name are never reported. Their children are still pushed
                // onto the stack.
                if (a11yNode.getClassName() != null && nodeQuery.matches(a11yNode)) {
                    arrayList.add(new UiNode(a11yNode));
                    i++;
                }
                // The query's own node is not descended into
                if (node == null || node.hashCode() != a11yNode.hashCode()) {
                    int i2;
                    // Children are pushed from last to first, so child 0 is popped first and
                    // matches come out in tree order.
                    int childCount = a11yNode.getChildCount() - 1;
                    while (true) {
                        i2 = childCount;
                        if (i2 < 0) {
                            break;
                        }
                        AccessibilityNodeInfo a11yNode2 = a11yNode.getChild(i2);
                        // A null child, or one without a class name, is skipped together with its
                        // whole subtree.
                        if (a11yNode2 != null && (a11yNode2.isVisibleToUser() || z) && a11yNode2.getClassName() != null) {
                            stack.push(a11yNode2);
                        }
                        childCount = i2 - 1;
                    }
                } else {
                    Logger.debug("Node has been ignored: " + Integer.toHexString(a11yNode.hashCode()));
                }
            }
        }
        // The query gets the full match list once, after every root has been walked.
        nodeQuery.onFinish(arrayList);
        return i;
    }

    /**
     * Converts the result codes of collectNodes into exceptions: -1 raises SelectorException with
     * sLastError, and 0 raises NodeNotFoundException. It otherwise returns the positive count.
     */
    public static int collectOrThrow(NodeQuery nodeQuery, AccessibilityNodeInfo accessibilityNodeInfo) {
        int collectNodes = collectNodes(nodeQuery, accessibilityNodeInfo);
        if (collectNodes == -1) {
            throw new SelectorException(sLastError);
        } else if (collectNodes == 0) {
            throw new NodeNotFoundException();
        } else {
            return collectNodes;
        }
    }

    /**
     * Walks from the node itself up through its parents and counts the nodes the query matches.
     * The walk stops at the top of the tree or when the query reports that it is finished.
     */
    public static int countAncestors(UiNode uiNode, NodeQuery nodeQuery) {
        int i = 0;
        AccessibilityNodeInfo a11yNode = uiNode.node;
        while (a11yNode != null && !nodeQuery.isFinished()) {
            if (nodeQuery.matches(a11yNode)) {
                i++;
            }
            a11yNode = a11yNode.getParent();
        }
        return i;
    }

    public static void sortByYX(List list) {
        if (list != null && list.size() > 1) {
            Collections.sort(list, new NodeComparator(3));
        }
    }

    public static void sortByX(List list) {
        if (list != null && list.size() > 1) {
            Collections.sort(list, new NodeComparator(0));
        }
    }

    /**
     * Keeps at most one filter of each type in a group. A new filter replaces an existing one of
     * the same type in place, and is otherwise appended.
     */
    public static void putCondition(ArrayList arrayList, SelectorPart nodeFilter) {
        // A filter of the same type replaces the existing one
        for (int i = 0; i < arrayList.size(); i++) {
            if (((SelectorPart) arrayList.get(i)).type == nodeFilter.type) {
                arrayList.set(i, nodeFilter);
                return;
            }
        }
        arrayList.add(nodeFilter);
    }

    /**
     * Queues a follow-up step for expandNodes, which runs the steps in insertion order. The
     * condition code is also ORed into the queue's flag mask.
     */
    public final void addCondition(int i, Object obj) {
        ConditionFlags conditionFlags = this.mConditionQueue;
        conditionFlags.conditions.add(new Pair(Integer.valueOf(i), obj));
        conditionFlags.flags = i | conditionFlags.flags;
    }

    /**
     * Adds an integer comparison filter to every group, parsing text such as "!>3", which becomes
     * negated, greater-than, 3. It returns false and adds nothing when the value is not an Integer
     * or String, or is empty or not numeric.
     */
    public final boolean addValueCondition(int i, Object obj) {
        boolean z = true;
        SelectorPart nodeFilter = new SelectorPart();
        nodeFilter.type = i;
        nodeFilter.value = obj;
        nodeFilter.matchType = 7;
        // An Integer argument is turned into text so that it goes through the same parsing as
        // strings. Example: 5 becomes "5", which gives an equality check.
        if (obj instanceof Integer) {
            obj = Integer.toString(((Integer) obj).intValue());
        } else if (!(obj instanceof String)) {
            z = false;
        }
        if (z) {
            String trim = ((String) obj).trim();
            if (trim.length() == 0) {
                z = false;
            } else {
                nodeFilter.isNot = false;
                // A leading '!' sets isNot, so a matching comparison makes the filter fail.
                if (trim.charAt(0) == '!') {
                    nodeFilter.isNot = true;
                    trim = trim.substring(1).trim();
                }
                if (trim.length() == 0) {
                    z = false;
                } else {
                    // Optional comparator prefix: '=' (0), '<' (1), '>' (2)
                    int indexOf = "=<>".indexOf(trim.charAt(0));
                    if (indexOf != -1) {
                        trim = trim.substring(1).trim();
                    } else {
                        indexOf = 0;
                    }
                    // Without a prefix the comparator stays 0, which means equality.
                    nodeFilter.intComparator = indexOf;
                    try {
                        // Example: "< 10" leaves "10" after the prefix is removed and the text is
                        // trimmed, and parses. "<abc" fails here, and the method returns false.
                        Integer.parseInt(trim);
                    } catch (NumberFormatException e) {
                        z = false;
                    }
                    if (z) {
                        nodeFilter.value = Integer.valueOf(trim);
                    }
                }
            }
        }
        boolean z2 = false;
        // Unlike addBoundsCondition, the filter goes into every group, so it applies to whichever
        // group ends up matching.
        if (z) {
            Iterator it = this.mConditionGroups.iterator();
            while (it.hasNext()) {
                putCondition((ArrayList) it.next(), nodeFilter);
            }
            z2 = true;
        }
        return z2;
    }

    /**
     * Adds a bounds filter, holding a point or a rectangle, to mCurrentGroup only. It replaces any
     * earlier bounds filter in that group.
     */
    public final void addBoundsCondition(ElementLocation elementLocation) {
        SelectorPart nodeFilter = new SelectorPart();
        nodeFilter.type = 6;
        nodeFilter.value = elementLocation;
        nodeFilter.matchType = 6;
        putCondition(this.mCurrentGroup, nodeFilter);
    }

    /**
     * Returns the value of the first type-1 filter across all groups, or null. getRootNodes uses
     * it as the package to search.
     */
    public final Object findConditionValue() {
        if (!this.mConditionGroups.isEmpty()) {
            Iterator it = this.mConditionGroups.iterator();
            while (it.hasNext()) {
                ArrayList arrayList = (ArrayList) it.next();
                for (int i = 0; i < arrayList.size(); i++) {
                    SelectorPart nodeFilter = (SelectorPart) arrayList.get(i);
                    if (nodeFilter.type == 1) {
                        return nodeFilter.value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the anchor if one is set, otherwise the first match. getNodes may run the lazy
     * search first, and an empty result makes get(0) throw IndexOutOfBoundsException.
     */
    public final UiNode getFirstNode() {
        return this.mAnchor != null ? this.mAnchor : (UiNode) getNodes().get(0);
    }

    /**
     * Returns the live mMatchedNodes list, not a copy, so changes made by callers affect this
     * selector.
     */
    public final ArrayList getNodes() {
        // An anchor replaces all search results with a single-element list.
        if (this.mAnchor != null) {
            return new ArrayList(Arrays.asList(getFirstNode()));
        }
        // A search runs here only when nothing has matched, sAutoWait is on and the state is 1. It
        // throws SelectorException on -1 and NodeNotFoundException on 0.
        if (this.mMatchedNodes.isEmpty() && sAutoWait && this.mState == 1) {
            this.mState = 2;
            AppFinder.prepareSelector(AppFinder.sVerbose, null, this);
            int findNodes = findNodes(true, true);
            if (findNodes == -1) {
                throw new SelectorException(sLastError);
            } else if (findNodes == 0) {
                throw new NodeNotFoundException();
            }
        }
        return this.mMatchedNodes;
    }

    /**
     * Tests one node: it must have a class name, pass the root matcher unless sSearchFlag is set,
     * and then pass every filter in some group. A filter that fails skips to the next group, and
     * the node fails only when no group passes.
     */
    public final boolean matchesNode(AccessibilityNodeInfo accessibilityNodeInfo) {
        if (accessibilityNodeInfo.getClassName() == null) {
            return false;
        }
        // Any non-zero sSearchFlag bypasses the root matcher, so only the filter groups decide the
        // result.
        if (sSearchFlag != 0 || this.mRoot.matches(accessibilityNodeInfo)) {
            if (this.mConditionGroups == null || this.mConditionGroups.isEmpty()) {
                return true;
            }
            // A node matches when every filter of at least one group matches
            Iterator it = this.mConditionGroups.iterator();
            loop1:
            while (it.hasNext()) {
                ArrayList arrayList = (ArrayList) it.next();
                // An empty group puts no constraints on the node, so it matches.
                if (arrayList.isEmpty()) {
                    return true;
                }
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    SelectorPart nodeFilter2 = (SelectorPart) it2.next();
                    Object value = null;
                    String secondText;
                    switch (nodeFilter2.type) {
                        // Package filters are used only to choose the window roots, so here they
                        // always pass.
                        case 1:
                            continue;
                        case 2:
                            value = accessibilityNodeInfo.getViewIdResourceName();
                            secondText = null;
                            break;
                        case 3:
                            value = accessibilityNodeInfo.getClassName();
                            secondText = null;
                            break;
                        case 4:
                            value = UiNode.filterText(accessibilityNodeInfo.getText());
                            secondText = null;
                            break;
                        case 5:
                            value = UiNode.filterText(accessibilityNodeInfo.getContentDescription());
                            secondText = null;
                            break;
                        case 6: {
                            Rect rect2 = new Rect();
                            value = rect2;
                            accessibilityNodeInfo.getBoundsInScreen(rect2);
                            // The node's bounds are clipped to the screen before comparison. If
                            // they do not overlap the screen at all, Rect.intersect leaves them
                            // unchanged.
                            rect2.intersect(DeviceHelper.screenBounds);
                            secondText = null;
                            break;
                        }
                        case 7:
                            value = accessibilityNodeInfo.getInputType();
                            secondText = null;
                            break;
                        case 8:
                            value = accessibilityNodeInfo.getChildCount();
                            secondText = null;
                            break;
                        case 9:
                            value = accessibilityNodeInfo.hashCode();
                            secondText = null;
                            break;
                        // Type 10 turns the filter into a property-flag check by setting matchType
                        // to 8 on the stored filter itself.
                        case 10:
                            nodeFilter2.matchType = 8;
                            secondText = null;
                            break;
                        // Type 11 ends matching outright: a positive value accepts the node, and
                        // otherwise this group fails.
                        case 11:
                            if (((Integer) nodeFilter2.value).intValue() > 0) {
                                return true;
                            }
                            continue loop1;
                        case 12:
                            value = UiNode.filterText(accessibilityNodeInfo.getText());
                            secondText = UiNode.filterText(accessibilityNodeInfo.getContentDescription());
                            break;
                        // Combined filter: text and content description are both tested, and
                        // either one may satisfy matchText.
                        case 13:
                            // Hint text is available from API 26. Older versions compare the
                            // node's text instead.
                            value = Build.VERSION.SDK_INT < 26 ? UiNode.filterText(accessibilityNodeInfo.getText()) : UiNode.filterText(accessibilityNodeInfo.getHintText());
                            secondText = null;
                            break;
                        // Editable nodes always fail a type-14 filter, so it matches text only on
                        // non-editable nodes.
                        case 14:
                            if (accessibilityNodeInfo.isEditable()) {
                                continue loop1;
                            }
                            value = UiNode.filterText(accessibilityNodeInfo.getText());
                            secondText = null;
                            break;
                        // Interactive nodes always fail a type-15 filter, so it matches text only
                        // on non-interactive nodes.
                        case 15:
                            if (UiNode.isInteractive(accessibilityNodeInfo)) {
                                continue loop1;
                            }
                            value = UiNode.filterText(accessibilityNodeInfo.getText());
                            secondText = null;
                            break;
                        // An unknown filter type fails the group and is not ignored.
                        default:
                            continue loop1;
                    }
                    // A missing property is compared as an empty string, and spanned text is
                    // flattened to a plain String for the text matchers.
                    if (value == null) {
                        value = "";
                    } else if (value instanceof SpannableString) {
                        value = value.toString();
                    }
                    switch (nodeFilter2.matchType) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (!matchText((String) value, secondText, nodeFilter2)) {
                                continue loop1;
                            }
                            continue;
                        case 6: {
                            ElementLocation elementLocation = (ElementLocation) nodeFilter2.value;
                            Rect rect = (Rect) value;
                            Point point = elementLocation.point;
                            // Example: the point (100, 200) requires the clipped bounds to contain
                            // it. The point (-1, 300) only requires top ≤ 300 ≤ bottom, and (50,
                            // -1) only requires left ≤ 50 ≤ right.
                            if (point != null) {
                                int x = point.x;
                                int y = point.y;
                                // -1 on one axis means only the other axis is checked
                                if (x >= 0 && y >= 0 ? !rect.contains(x, y)
                                        : x == -1 ? rect.top > y || rect.bottom < y
                                        : y == -1 && (rect.left > x || rect.right < x)) {
                                    continue loop1;
                                }
                                continue;
                            }
                            // Without a point, the filter's rectangle must fully contain the
                            // node's clipped bounds. If neither a point nor a rectangle is set,
                            // the filter passes.
                            Rect bounds = elementLocation.rect;
                            if (bounds != null && !bounds.contains(rect)) {
                                continue loop1;
                            }
                            continue;
                        }
                        // Compares the node's value with the filter's value using comparator 0
                        // (equal), 1 (node below filter) or 2 (node above filter). Example: filter
                        // "<10" on child count passes a node with 3 children.
                        case 7: {
                            int intValue = (Integer) nodeFilter2.value;
                            int intValue2 = (Integer) value;
                            boolean z2;
                            switch (nodeFilter2.intComparator) {
                                case 0:
                                    z2 = intValue == intValue2;
                                    break;
                                case 1:
                                    z2 = intValue2 < intValue;
                                    break;
                                case 2:
                                    z2 = intValue2 > intValue;
                                    break;
                                default:
                                    continue loop1;
                            }
                            // isNot reverses the comparison: a negated filter fails when the
                            // comparison holds.
                            if (nodeFilter2.isNot ? z2 : !z2) {
                                continue loop1;
                            }
                            continue;
                        }
                        case 8: {
                            int intValue2 = (Integer) nodeFilter2.value;
                            // Low 16 bits: required properties, high bits: forbidden properties
                            int i = 65535 & intValue2;
                            // Example: the value 32 | (16 << 16) requires the node to be clickable
                            // and not selected.
                            int intValue = intValue2 >> 16;
                            if (i > 0 && !matchFlags(accessibilityNodeInfo, i, false)
                                    || intValue > 0 && !matchFlags(accessibilityNodeInfo, intValue, true)) {
                                continue loop1;
                            }
                            continue;
                        }
                        default:
                            continue loop1;
                    }
                }
                // Every filter in this group passed, so the node matches.
                return true;
            }
            // No group passed.
            return false;
        }
        return false;
    }

    /**
     * Runs the queued steps over the current matches, in order, stopping at the first one that
     * fails. It returns true when all steps succeed or nothing matched, and false with sLastError
     * set otherwise.
     */
    public final boolean expandNodes() {
        // With no matches the steps are skipped and the result is true, so filterNodes and
        // findNodes report on the matches alone.
        if (this.mMatchedNodes.size() != 0) {
            ConditionFlags conditionFlags = this.mConditionQueue;
            BitmapSource[] contexts = ConditionFlags.pool;
            // Only logs missing entries in the context pool. A null entry chosen below still fails
            // when its fields are set.
            for (int i = 0; i < 5; i++) {
                if (contexts[i] == null) {
                    Logger.debug("getExpandedInfo: p is null, i = " + i);
                }
            }
            // The evaluation contexts are reused in rotation
            BitmapSource bitmapSource = contexts[ConditionFlags.counter++ % 5];
            // The context is started with the owning selector and its current nodes. Each step
            // reads the context's nodes or selector and passes its result to setNode or
            // setNodeList.
            Selector2 owner = conditionFlags.owner;
            bitmapSource.selector = owner;
            bitmapSource.nodes = owner.getNodes();
            // Steps run in the order addCondition queued them, so an index step after a filter
            // step picks from the filtered list.
            for (Pair pair : (LinkedList<Pair>) conditionFlags.conditions) {
                Integer key = (Integer) pair.first;
                int condition = key;
                Object arg = pair.second;
                // A condition code with no registered runner fails with a message that names the
                // code.
                FlagIndex runner = (FlagIndex) ConditionFlags.flagMap.get(key);
                if (runner == null) {
                    ConditionFlags.statusText = "Cannot find runner for cond: " + condition;
                } else {
                    boolean success = false;
                    run:
                    switch (runner.index) {
                        // Filters the current nodes with a sub-selector built from the argument
                        // string, without running that sub-selector's own steps. Zero matches
                        // throws NodeNotFoundException and does not fail the step.
                        case 0: {
                            String str2 = (String) arg;
                            List list3 = (List) bitmapSource.nodes;
                            Selector2 buildSelector = AppFinder.buildSelector(str2,
                                    new Object[]{new String[]{"BQ", "IX", "ON", "TX", "TY", "TP", "OX",
                                    "OY", "VG", "RN", "ST"}});
                            Selector2 selector = null;
                            int matched = buildSelector.filterNodes(false, list3);
                            if (matched == -1) {
                                AppFinder.sLastError = sLastError;
                            } else {
                                if (matched == 0) {
                                    throw new NodeNotFoundException();
                                }
                                selector = buildSelector;
                            }
                            if (selector == null) {
                                BitmapSource.lastError = AppFinder.sLastError;
                                break;
                            }
                            bitmapSource.setNodeList(selector.getNodes());
                            success = true;
                            break;
                        }
                        case 1: {
                            // Picks one node by index, where negative values count from the end.
                            // Example: with 3 nodes, index 2 and index -1 both pick the last one,
                            // while index 3 or -4 fails with "Index out of bound".
                            int index = (Integer) arg;
                            List list4 = (List) bitmapSource.nodes;
                            UiNode uiNode = null;
                            if (index >= 0) {
                                if (list4.size() < index + 1) {
                                    BitmapSource.lastError = "Index out of bound";
                                } else {
                                    uiNode = (UiNode) list4.get(index);
                                }
                            } else {
                                // Negative indexes count from the end
                                int abs = Math.abs(index);
                                int size = list4.size();
                                if (size < abs) {
                                    BitmapSource.lastError = "Index out of bound";
                                } else {
                                    uiNode = (UiNode) list4.get(size - abs);
                                }
                            }
                            if (uiNode == null) {
                                break;
                            }
                            bitmapSource.setNode(uiNode);
                            success = true;
                            break;
                        }
                        case 2: {
                            ((Selector2) bitmapSource.selector).getFirstNode();
                            int mode = 2;
                            // Argument 1 selects child mode 1, and any other value selects mode 2.
                            if (((Integer) arg).intValue() == 1) {
                                mode = 1;
                            }
                            ArrayList childNodes = AppFinder.getChildNodes((Selector2) bitmapSource.selector, mode);
                            if (childNodes == null) {
                                BitmapSource.lastError = AppFinder.sLastError;
                                break;
                            }
                            bitmapSource.setNodeList(childNodes);
                            success = true;
                            break;
                        }
                        // Step 3 does nothing and always succeeds.
                        case 3:
                            success = true;
                            break;
                        // Steps 4 and 5 both call AppFinder.findNodeAt with the argument as
                        // position, in modes 1 and 2 respectively. A null result fails with
                        // AppFinder's error.
                        case 4: {
                            int position = (Integer) arg;
                            UiNode uiNode2 = AppFinder.findNodeAt((Selector2) bitmapSource.selector, 1, position);
                            if (uiNode2 == null) {
                                BitmapSource.lastError = AppFinder.sLastError;
                                break;
                            }
                            bitmapSource.setNode(uiNode2);
                            success = true;
                            break;
                        }
                        case 5: {
                            ((Selector2) bitmapSource.selector).getFirstNode();
                            int position = (Integer) arg;
                            UiNode uiNode3 = AppFinder.findNodeAt((Selector2) bitmapSource.selector, 2, position);
                            if (uiNode3 == null) {
                                BitmapSource.lastError = AppFinder.sLastError;
                                break;
                            }
                            bitmapSource.setNode(uiNode3);
                            success = true;
                            break;
                        }
                        // Reduces the list to one node. An empty list fails, a single node is
                        // taken as it is, and otherwise the argument names the rule.
                        case 6: {
                            List list = (List) bitmapSource.nodes;
                            int size = list.size();
                            if (size == 0) {
                                BitmapSource.lastError = "No match found";
                                break;
                            }
                            if (size == 1) {
                                bitmapSource.setNode((UiNode) list.get(0));
                                success = true;
                                break;
                            }
                            String str4 = (String) arg;
                            UiNode picked = null;
                            pick:
                            switch (str4) {
                                // "min" picks the node with the smallest bounds area. Ties keep
                                // the earlier node. Example: areas 100, 50, 50 pick the second
                                // node.
                                case "min": {
                                    String tag = AppFinder.sTag;
                                    if (list.isEmpty()) {
                                        AppFinder.sLastError = "No element is defined";
                                        break;
                                    }
                                    if (list.size() == 1) {
                                        picked = (UiNode) list.get(0);
                                        break;
                                    }
                                    int minArea = 0;
                                    for (UiNode candidate : (List<UiNode>) list) {
                                        Rect bounds = candidate.getBounds();
                                        int height = bounds.height();
                                        int area = bounds.width() * height;
                                        if (picked != null && area >= minArea) {
                                            continue;
                                        }
                                        picked = candidate;
                                        minArea = area;
                                    }
                                    break;
                                }
                                // "top" and "intSect" may sort by X when AppFinder.shouldSort
                                // allows, then take the first interactive node with no children,
                                // then the first interactive node, and finally fall back to
                                // AppFinder.pickNode.
                                case "top":
                                case "intSect": {
                                    String tag = AppFinder.sTag;
                                    if (list.isEmpty()) {
                                        AppFinder.sLastError = "No node found";
                                        break;
                                    }
                                    if (list.size() == 1) {
                                        picked = (UiNode) list.get(0);
                                        break;
                                    }
                                    if (AppFinder.shouldSort(list)) {
                                        sortByX(list);
                                    }
                                    if (list.isEmpty()) {
                                        AppFinder.sLastError = "No node found";
                                        break;
                                    }
                                    if (list.size() == 1) {
                                        picked = (UiNode) list.get(0);
                                        break;
                                    }
                                    // Prefer an interactive leaf, then any interactive node
                                    for (UiNode candidate : (List<UiNode>) list) {
                                        if (UiNode.isInteractive(candidate.node)) {
                                            if (candidate.node.getChildCount() == 0) {
                                                picked = candidate;
                                                break pick;
                                            }
                                            if (picked == null) {
                                                picked = candidate;
                                            }
                                        }
                                    }
                                    if (picked == null) {
                                        picked = AppFinder.pickNode(list);
                                    }
                                    break;
                                }
                                // "last" leaves the choice to AppFinder.pickNode. "first" takes
                                // index 0.
                                case "last":
                                    picked = AppFinder.pickNode(list);
                                    break;
                                case "first": {
                                    String tag = AppFinder.sTag;
                                    if (list.isEmpty()) {
                                        AppFinder.sLastError = "No element is defined";
                                        break;
                                    }
                                    picked = (UiNode) list.get(0);
                                    break;
                                }
                                // An unknown rule name leaves the whole step switch with success
                                // still false, so the step fails.
                                default:
                                    BitmapSource.lastError = "Invalid one node type";
                                    break run;
                            }
                            bitmapSource.setNode(picked);
                            success = true;
                            break;
                        }
                        // Replaces the nodes with those a rule string selects through
                        // AppFinder.selectByRule, and fails with AppFinder's error when it returns
                        // null.
                        case 7: {
                            String str3 = (String) arg;
                            Selector2 selector = AppFinder.selectByRule((Selector2) bitmapSource.selector, str3, (List) bitmapSource.nodes);
                            if (selector == null) {
                                BitmapSource.lastError = AppFinder.sLastError;
                                break;
                            }
                            bitmapSource.setNodeList(selector.getNodes());
                            success = true;
                            break;
                        }
                        // Sorts a copy by area and adopts it only when AppFinder.shouldSort
                        // accepts it. The step succeeds either way.
                        case 8: {
                            ArrayList sorted = new ArrayList((List) bitmapSource.nodes);
                            sortByArea(sorted);
                            if (AppFinder.shouldSort(sorted)) {
                                bitmapSource.setNodeList(sorted);
                            }
                            success = true;
                            break;
                        }
                        // Sorts the context's node list in place with sortNodes. An invalid mode
                        // fails the step with "Invalid sort mode".
                        case 9:
                            if (!sortNodes((Integer) arg, (List) bitmapSource.nodes)) {
                                BitmapSource.lastError = sLastError;
                                break;
                            }
                            success = true;
                            break;
                        // Sets a value on the first node with a single-argument Command parsed
                        // from the argument. Success depends only on getting a response back, not
                        // on the retval being true.
                        case 10: {
                            UiNode firstNode = ((Selector2) bitmapSource.selector).getFirstNode();
                            Selector2 target = (Selector2) bitmapSource.selector;
                            ValueParser valueParser = Command.parseArgument((String) arg);
                            Command command;
                            if (valueParser == null) {
                                command = null;
                            } else {
                                command = new Command(null);
                                ArrayList args = new ArrayList();
                                args.add(valueParser);
                                command.arguments = args;
                            }
                            Object result = null;
                            setValue:
                            {
                                if (command == null) {
                                    BitmapSource.lastError = Command.lastError;
                                    break setValue;
                                }
                                AccessibilityNodeInfo node = firstNode.node;
                                // The setter depends on the kind of node
                                int nodeKind = 4;
                                if (!node.isEditable()) {
                                    nodeKind = node.getRangeInfo() != null ? 6
                                            : node.isCheckable() ? 2
                                            : node.isLongClickable() ? 5
                                            : node.isClickable() ? 3 : node.isScrollable() ? 7 : 1;
                                }
                                // Only kind 2 (checkable → setChecked), kind 4 (editable →
                                // setText) and kind 6 (range → setProgress) are supported.
                                // Example: a clickable button gets kind 3 and fails with
                                // "Unsupported boolean property".
                                int ordinal = nodeKind - 1;
                                if (ordinal == 1) {
                                    command.name = "setChecked";
                                } else if (ordinal == 3) {
                                    command.name = "setText";
                                } else if (ordinal == 5) {
                                    command.name = "setProgress";
                                } else {
                                    BitmapSource.lastError = "Unsupported boolean property";
                                    break setValue;
                                }
                                // The action runs with the target selector as the current context.
                                // The previous context is restored afterwards, so callers see no
                                // change.
                                Selector2 previous = Action.currentContext;
                                Action.setContext(target);
                                JSONObject response = Action.runAction(command);
                                Action.setContext(previous);
                                if (response == null) {
                                    BitmapSource.lastError = Action.lastError;
                                } else {
                                    // optBoolean makes result a non-null Boolean whenever a
                                    // response exists, even when it has no retval key.
                                    result = response.optBoolean("retval");
                                }
                            }
                            if (result == null) {
                                break;
                            }
                            success = true;
                            break;
                        }
                        // Any other runner index replaces the nodes with the ViewGroup subtree at
                        // the level given by the argument, measured from the first node.
                        default: {
                            ArrayList viewGroupNodes = getViewGroupNodes(((Selector2) bitmapSource.selector).getFirstNode(), (Integer) arg);
                            if (viewGroupNodes == null) {
                                BitmapSource.lastError = sLastError;
                                break;
                            }
                            bitmapSource.setNodeList(viewGroupNodes);
                            success = true;
                            break;
                        }
                    }
                    // A successful step moves on to the next condition. A failed one copies its
                    // error into the status text.
                    if (success) {
                        continue;
                    }
                    ConditionFlags.statusText = BitmapSource.lastError;
                }
                // The first failure ends the run, and its message becomes sLastError for the
                // caller.
                sLastError = ConditionFlags.statusText;
                return false;
            }
        }
        return true;
    }

    /**
     * Searches the windows and stores the matches. z asks for all matches (false keeps only the
     * first), and z2 runs the queued steps. It returns the match count, 0 when nothing matched, or
     * -1 on an error.
     */
    public final int findNodes(boolean z, boolean z2) {
        // A root matcher of kind 1 supplies its own candidate nodes. They are filtered by the
        // selector that setRoot last linked to this matcher, with expansion.
        if (this.mRoot.kind == 1) {
            List children = this.mRoot.getChildren();
            if (children == null) {
                sLastError = this.mRoot.description;
                return -1;
            } else if (children.isEmpty()) {
                return 0;
            } else {
                return this.mRoot.parent.filterNodes(true, children);
            }
        }
        // Otherwise every root of the chosen package is searched, and -1 is returned when
        // getRootNodes finds none.
        ArrayList rootNodes = getRootNodes(this);
        if (rootNodes == null) {
            return -1;
        }
        ArrayList arrayList = new ArrayList();
        List result = arrayList;
        int i = 0;
        Iterator it = rootNodes.iterator();
        roots:
        while (it.hasNext()) {
            AccessibilityNodeInfo a11yNode = (AccessibilityNodeInfo) it.next();
            Stack stack = new Stack();
            stack.push(a11yNode);
            ArrayList arrayList2 = new ArrayList();
            // Unlike collectNodes, this walk does not skip children without a class name;
            // matchesNode rejects such nodes instead.
            while (!stack.isEmpty()) {
                AccessibilityNodeInfo a11yNode2 = (AccessibilityNodeInfo) stack.pop();
                if (matchesNode(a11yNode2)) {
                    arrayList2.add(new UiNode(a11yNode2));
                    // When only the first match is wanted, the walk of this root stops at it.
                    if (!z) {
                        break;
                    }
                }
                // Children are pushed in reverse so that child 0 is examined first. Invisible
                // subtrees are skipped unless sIncludeInvisible is set.
                int childCount = a11yNode2.getChildCount() - 1;
                while (childCount >= 0) {
                    AccessibilityNodeInfo a11yNode3 = a11yNode2.getChild(childCount);
                    if (a11yNode3 != null && (a11yNode3.isVisibleToUser() || sIncludeInvisible)) {
                        stack.push(a11yNode3);
                    }
                    childCount--;
                }
            }
            if (!arrayList2.isEmpty()) {
                i += arrayList2.size();
                arrayList.addAll(arrayList2);
                if (!z) {
                    // Only the first match is wanted
                    if (arrayList.size() > 1) {
                        arrayList.subList(1, arrayList.size()).clear();
                    }
                    break roots;
                }
            }
        }
        if (arrayList.isEmpty()) {
            sLastError = "No node found";
            return i;
        }
        // The root matcher may post-process the raw matches. When evaluateNodes returns true, its
        // children become the result in place of the raw list.
        if (this.mRoot.evaluateNodes(arrayList)) {
            result = this.mRoot.getChildren();
        }
        // In first-only mode just element 0 of the result is kept. In all-matches mode the whole
        // result replaces mMatchedNodes.
        if (!z) {
            UiNode uiNode = (UiNode) result.get(0);
            this.mMatchedNodes.clear();
            this.mMatchedNodes.add(uiNode);
        } else {
            ArrayList arrayList3 = this.mMatchedNodes;
            arrayList3.clear();
            arrayList3.addAll(result);
        }
        // The queued steps run only when z2 is set. A failing step makes findNodes return -1, with
        // sLastError already set by expandNodes.
        if (z2 && !expandNodes()) {
            sLastError = sLastError;
            return -1;
        }
        return this.mMatchedNodes.size();
    }

    /**
     * Re-runs the search after the screen settles. It throws SelectorException on an error and
     * NodeNotFoundException when nothing matches.
     */
    public final void waitAndFind() {
        this.mMatchedNodes.clear();
        // Waits up to 1500 ms for a window update in the current foreground package before
        // searching.
        DeviceHelper.getUiDevice().waitForWindowUpdate(DeviceHelper.getCurrentPackageName(), 1500);
        // Setting the state to 2 stops getNodes from starting its own lazy search afterwards.
        this.mState = 2;
        AppFinder.prepareSelector(AppFinder.sVerbose, null, this);
        int findNodes = findNodes(true, true);
        if (findNodes == -1) {
            throw new SelectorException(sLastError);
        } else if (findNodes == 0) {
            throw new NodeNotFoundException();
        } else {
            // Runs the same path as other callers of getNodes; with an anchor set, getNodes
            // returns the anchor and not the new matches.
            getNodes();
        }
    }

    /**
     * Installs the root matcher and links it back to this selector, which findNodes relies on for
     * kind-1 matchers.
     */
    public final void setRoot(NodeMatcher2 nodeMatcher) {
        this.mRoot = nodeMatcher;
        if (this.mRoot == null) {
            // A null matcher is replaced with a LeafFilter named "alwaysTrue", so matchesNode
            // always has a root to call.
            this.mRoot = new LeafFilter("alwaysTrue", 1);
        }
        this.mRoot.parent = this;
    }

    /**
     * Replaces the matches with the elements of list. Passing mMatchedNodes itself would clear the
     * list before copying and leave it empty.
     */
    public final void setNodes(List list) {
        this.mMatchedNodes.clear();
        this.mMatchedNodes.addAll(list);
    }

    /**
     * Shows the selector as its hash code in hex, which is enough to tell selectors apart in log
     * lines.
     */
    @Override
    public final String toString() {
        return Integer.toHexString(hashCode());
    }

    /**
     * Shared KeyBits instance. Each constructor creates and resets it on first use, then stores it
     * here.
     */
    public static KeyBits sConfig;
    /**
     * Message of the most recent failure, shared by all selectors. Callers read it after a -1 or
     * null result.
     */
    public static String sLastError = "";
    /**
     * Any non-zero value makes matchesNode skip the root matcher.
     */
    public static int sSearchFlag = 0;
    public static int sRetryCount;
    /**
     * When true, both tree walks also descend into children that are not visible to the user.
     */
    public static boolean sIncludeInvisible = false;
    /**
     * Filled by the constructors on first use.
     */
    public static DeviceHelper sAccessHelper = null;
    /**
     * Enables the lazy search in getNodes for selectors whose state is 1.
     */
    public static boolean sAutoWait = false;
    /**
     * When true, literal filter values are passed through Command.unescapeTokens before matchText
     * compares them.
     */
    public static boolean sDecodeValues = false;
}
