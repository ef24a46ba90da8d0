/*
 * Abstract base for matchers whose default hooks accept everything: checkNodes and matches return
 * true, evaluateNodes returns false and getChildren returns null until a subclass overrides them.
 * kind is 2 from the one-argument constructor and 1 from the two-argument one, whose int is not
 * stored.
 */
package app.accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class NodeMatcher2 {
    public final int kind;
    public final String name;
    public String description;
    public Selector2 parent;
    public boolean checkNodes(final List list) {
        return true;
    }
    public boolean matches(final AccessibilityNodeInfo accessibilityNodeInfo) {
        return true;
    }
    public List getChildren() {
        return null;
    }
    public Boolean evaluateNodes(final ArrayList list) {
        return false;
    }
    public NodeMatcher2(final String name) {
        this.description = "";
        this.kind = 2;
        this.name = name;
    }
    public NodeMatcher2(final String name, final int n) {
        this.description = "";
        this.name = name;
        this.kind = 1;
    }

}
