/*
 * Represents a location in a nested structure as a chain of nodes, each holding its parent,
 * container, key and depth. Rendering walks from the root outward, giving text such as
 * "$.items[0].name".
 */
package app.camera.util;

public final class PropertyPath {
    public final PropertyPath parent;
    public final Object base;
    public final Object key;
    public final int depth;

    public PropertyPath(PropertyPath parent, Object base, Object key, int depth) {
        this.parent = parent;
        this.base = base;
        this.key = key;
        this.depth = depth;
    }

    @Override
    public final String toString() {
        PropertyPath parent = this.parent;
        if (parent != null) {
            StringBuilder builder = new StringBuilder();
            appendTo(builder);
            return builder.toString();
        }
        return "$";
    }

    public final void appendTo(StringBuilder builder) {
        PropertyPath parent = this.parent;
        if (parent == null) {
            builder.append("$");
            return;
        }
        parent.appendTo(builder);
        Object key = this.key;
        if (key == null) {
            builder.append(".null");
            return;
        }
        // Only Integer keys use the bracket form; a Long key such as 5 renders as ".5".
        if (key instanceof Integer) {
            builder.append("[");
            builder.append((int) key);
            builder.append("]");
            return;
        }
        String keyStr = key.toString();
        // This stays true unless every character is an ASCII letter, an ASCII digit or above code
        // 128. An empty key therefore takes the plain path and renders as a lone dot.
        boolean needsEscaping = true;
        int i = 0;
        while (true) {
            if (i >= keyStr.length()) {
                needsEscaping = false;
                break;
            }
            char c = keyStr.charAt(i);
            boolean isAlnum = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c > 128);
            if (!isAlnum) {
                break;
            }
            i++;
        }
        if (!needsEscaping) {
            builder.append(".");
            builder.append(keyStr);
            return;
        }
        builder.append(".");
        // A backslash or double quote gets three backslashes before it, and any other non-plain
        // character gets two, so key "a.b" renders as ".a\\.b".
        for (int i2 = 0; i2 < keyStr.length(); i2++) {
            char c = keyStr.charAt(i2);
            if (c == '\\') {
                builder.append("\\\\\\");
            } else {
                boolean isSafe = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c > 128);
                if (!isSafe) {
                    builder.append(c == '\"' ? "\\\\\\" : "\\\\");
                }
            }
            builder.append(c);
        }
    }
}
