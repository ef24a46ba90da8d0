/*
 * Pairs a node list with a label string; both fields start null.
 */
package app.accessibility2;

import java.util.List;

public final class SelectorResult {
    public List nodes;
    public String label;

    public SelectorResult() {
    }
}
