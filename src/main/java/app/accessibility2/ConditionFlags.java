/*
 * Holds a selector's list of condition pairs and a flag word, and shares a static table that maps
 * single-bit flag values to FlagIndex positions. The static initializer fills that table, and a
 * pool of five BitmapSource objects, before any instance exists. toString prints the flags in hex,
 * followed by one line per condition pair.
 */
package app.accessibility2;

import app.apps.Pair;
import app.camera.util.BitmapSource;

import java.util.HashMap;
import java.util.LinkedList;

public final class ConditionFlags {
    /**
     * Keys are autoboxed Integer bit values such as 32768. Each of the twelve registered bits maps
     * to a distinct index from 0 to 11.
     */
    public static final HashMap flagMap;
    public final LinkedList conditions;
    public final Selector2 owner;
    public int flags;
    public static String statusText;
    public static int counter;
    public static final BitmapSource[] pool;
    static {
        flagMap = new HashMap();
        ConditionFlags.statusText = "";
        ConditionFlags.counter = 0;
        pool = new BitmapSource[5];
        for (int i = 0; i < 5; ++i) {
            (ConditionFlags.pool[i] = new BitmapSource(5, false)).value = null;
        }
        mapFlag(2, new FlagIndex(1));
        mapFlag(16, new FlagIndex(6));
        mapFlag(4, new FlagIndex(4));
        mapFlag(8, new FlagIndex(5));
        mapFlag(1024, new FlagIndex(11));
        mapFlag(2048, new FlagIndex(2));
        mapFlag(4096, new FlagIndex(8));
        mapFlag(32, new FlagIndex(9));
        mapFlag(8192, new FlagIndex(7));
        mapFlag(32768, new FlagIndex(0));
        mapFlag(262144, new FlagIndex(10));
        mapFlag(65536, new FlagIndex(3));
    }
    public ConditionFlags(final Selector2 owner) {
        this.conditions = new LinkedList();
        this.owner = owner;
        this.flags = 0;
    }
    /**
     * A later call with the same bit value replaces the earlier FlagIndex.
     */
    public static void mapFlag(final int n, final FlagIndex flagIndex) {
        ConditionFlags.flagMap.put(n, flagIndex);
    }
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        // Example: flags 0x810 prints as "flags: 810: ", and each condition then appends its own
        // line.
        builder.append("flags: " + Integer.toHexString(this.flags) + ": ");
        for (final Pair pair : (LinkedList<Pair>) this.conditions) {
            builder.append("cond: " + pair.first + ", value: " + pair.second + "\n");
        }
        return builder.toString();
    }
}
