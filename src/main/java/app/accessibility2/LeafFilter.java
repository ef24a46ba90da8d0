package app.accessibility2;

/** The always-true root matcher of a selector; a filter (kind 2), so the selector walks the windows itself. */
public final class LeafFilter extends NodeMatcher2 {
    public LeafFilter(String name, int unused) {
        super(name);
    }
}
