/*
 * Two-value enum naming horizontal swipe sides, left or right.
 */
package app.ui.task;

public enum SwipeDirection {
    LEFT,
    RIGHT;

    private SwipeDirection() {
    }
}
