package scroll;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Enabled background queries by package (what MessageTask type 2 runs), and every query by name.
 * A query that has found its node is released: it fires once.
 */
public final class ElementRegistry {
    public static final HashMap entries = new HashMap();
    public static final HashMap byName = new HashMap();

    public static synchronized void add(ScrollRequest request) {
        byName.put(request.text, request);
        refresh();
    }

    public static synchronized void setEnabled(String name, boolean enabled) {
        ((ScrollRequest) byName.get(name)).enabled = enabled;
        refresh();
    }

    public static synchronized void release(String name) {
        byName.remove(name);
        refresh();
    }

    /** entries holds one enabled request per package, the first added. */
    private static void refresh() {
        entries.clear();
        for (Iterator it = byName.values().iterator(); it.hasNext(); ) {
            ScrollRequest request = (ScrollRequest) it.next();
            if (request.enabled && !entries.containsKey(request.packageName)) {
                entries.put(request.packageName, request);
            }
        }
    }
}
