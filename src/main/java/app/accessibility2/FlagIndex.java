/*
 * Immutable holder of one int index, the value type in ConditionFlags' flag table.
 */
package app.accessibility2;

public final class FlagIndex {
    public final int index;
    public FlagIndex(final int index) {
        this.index = index;
    }
}
