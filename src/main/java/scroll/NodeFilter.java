package scroll;

import app.accessibility2.UiNode;
import condition.WaitCondition;

/** "until(..., 'gone')": met once the query no longer finds the node. */
public final class NodeFilter implements WaitCondition {
    public final int kind;

    public NodeFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean isMet(UiNode node) {
        return node == null;
    }
}
