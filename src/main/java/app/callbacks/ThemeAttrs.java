package app.callbacks;

public abstract class ThemeAttrs {

    /**
     * A single-entry attribute array, so index 0 is its only resource id.
     */
    public static final int[] resIds;

    static {
        resIds = new int[]{2130969578};
    }
}
