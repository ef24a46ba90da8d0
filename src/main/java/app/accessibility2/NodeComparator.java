package app.accessibility2;

import android.graphics.Rect;

import java.io.File;
import java.util.Comparator;

/**
 * Orders UiNodes: mode 0 by left X, 1 by top Y, 2 by area, 3 by top Y then left X. Mode 14 orders
 * Files, oldest first (ShareImgActivity keeps the last two).
 */
public final class NodeComparator implements Comparator {
    public final int mode;

    public NodeComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        if (mode == 14) {
            return Long.compare(((File) a).lastModified(), ((File) b).lastModified());
        }
        Rect ra = ((UiNode) a).getBounds();
        Rect rb = ((UiNode) b).getBounds();
        switch (mode) {
            case 0:
                return Integer.compare(ra.left, rb.left);
            case 1:
                return Integer.compare(ra.top, rb.top);
            case 2:
                return Long.compare((long) ra.width() * ra.height(), (long) rb.width() * rb.height());
            default:
                return ra.top != rb.top ? Integer.compare(ra.top, rb.top) : Integer.compare(ra.left, rb.left);
        }
    }
}
