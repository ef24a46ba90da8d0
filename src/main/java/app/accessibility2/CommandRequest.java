package app.accessibility2;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * A request to a bootstrap command (its JSON text and the caller's context object), or the
 * context of AccessibilityUtils.collectLargeNodes (scratch rect, threshold Y, output list).
 */
public final class CommandRequest {
    public final String json;
    public final Object context;
    public final Rect rect;
    public final int thresholdY;
    public final ArrayList out;

    public CommandRequest(String json, Object context) {
        this(json, context, null, 0, null);
    }

    public CommandRequest(Rect rect, int thresholdY, ArrayList out) {
        this(null, null, rect, thresholdY, out);
    }

    private CommandRequest(String json, Object context, Rect rect, int thresholdY, ArrayList out) {
        this.json = json;
        this.context = context;
        this.rect = rect;
        this.thresholdY = thresholdY;
        this.out = out;
    }
}
