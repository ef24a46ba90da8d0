package app.accessibility2;

import android.graphics.Point;
import android.graphics.Rect;

/** Value of a bounds filter: a point inside the node (-1 = that axis not checked) or a rect containing it. */
public final class ElementLocation {
    public Point point;
    public Rect rect;
}
