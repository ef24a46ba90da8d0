/*
 * Holds a static table from attribute names to integer values, filled once at class load.
 */
package app.apps;

import java.util.HashMap;

public abstract class AttrIndex {

    final public static HashMap attributeIds = new HashMap();

    static {
        attributeIds.put("hintText", 26);
        attributeIds.put("progress", 24);
        attributeIds.put("drawingOrder", 24);
        attributeIds.put("runAppOnMonkey", 34);
    }
}
