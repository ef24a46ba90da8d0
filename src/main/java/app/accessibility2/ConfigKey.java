package app.accessibility2;

/** Tuning constants of scrolling and navigation. */
public enum ConfigKey {
    NAVIGATION_MAX_SWIPES(30),
    NAVIGATION_SCR_PAGE_STEP(40),
    NAVIGATION_SLOW_SCR_PAGE_STEP(80),
    NAVIGATION_FL_PAGE_STEP(10),
    SCROLL_INTO_VIEW_SWIPES(20),
    SCROLL_INTO_VIEW_VERSION(2),
    SCROLL_INTO_VIEW_MAX_VERSION(2),
    SWIPE_HORIZ_STEP(20);

    private final int value;

    ConfigKey(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
