package condition;

import app.accessibility2.UiNode;

/** A condition that AppFinder.waitForCondition polls on the node a query finds (null when none). */
public interface WaitCondition {
    boolean isMet(UiNode node);
}
