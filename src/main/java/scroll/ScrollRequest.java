package scroll;

import app.accessibility2.Selector2;

/** A background query: its name and the selector it runs when its package changes on screen. */
public final class ScrollRequest {
    public final String text;
    public final String query;
    public final String packageName;
    public final Selector2 selector;
    public boolean enabled = true;

    public ScrollRequest(String text, String query, String packageName, Selector2 selector) {
        this.text = text;
        this.query = query;
        this.packageName = packageName;
        this.selector = selector;
    }
}
