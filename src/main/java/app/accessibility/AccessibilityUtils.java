package app.accessibility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Big-endian packing of the protocol's ints and shorts, and the overlay-permission check.
 */
public class AccessibilityUtils {

    public static byte[] intToBytes(int value) {
        return new byte[] {
                (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    public static byte[] shortToBytes(short value) {
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    /** The first four bytes as a big-endian int. */
    public static int bytesToInt(byte[] b) {
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /** The first two bytes as a big-endian short. */
    public static short bytesToShort(byte[] b) {
        return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }

    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * HTML of styled text in which paragraphs under a BulletSpan become list items; other
     * paragraphs export as Html.toHtml gives them.
     */
    public static String toHtml(android.text.Spanned text) {
        StringBuilder html = new StringBuilder();
        boolean inList = false;
        int start = 0;
        while (start <= text.length()) {
            int end = android.text.TextUtils.indexOf(text, '\n', start);
            if (end < 0) {
                end = text.length();
            }
            android.text.Spanned paragraph = (android.text.Spanned) text.subSequence(start, end);
            boolean bullet = text.getSpans(start, end, android.text.style.BulletSpan.class).length > 0;
            if (bullet != inList) {
                html.append(bullet ? "<ul>" : "</ul>");
                inList = bullet;
            }
            if (bullet) {
                String item = android.text.Html.toHtml(paragraph, android.text.Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
                html.append("<li>").append(item.replaceAll("</?p[^>]*>", "").trim()).append("</li>");
            } else if (paragraph.length() > 0) {
                html.append(android.text.Html.toHtml(paragraph, android.text.Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).trim());
            }
            start = end + 1;
        }
        if (inList) {
            html.append("</ul>");
        }
        return html.toString();
    }

    /** Why the last navigation-bar search failed. */
    public static String text = "";

    /**
     * Collects into request.out the visible nodes of the tree whose top is at or below
     * request.thresholdY and that are at least 8 px each way but narrower than half the screen
     * (bar items, not the bar); request.rect is scratch space.
     */
    public static void collectLargeNodes(android.view.accessibility.AccessibilityNodeInfo node,
            app.accessibility2.CommandRequest request) {
        if (node == null || !node.isVisibleToUser()) {
            return;
        }
        node.getBoundsInScreen(request.rect);
        android.graphics.Rect r = request.rect;
        if (r.top >= request.thresholdY && r.width() >= 8 && r.height() >= 8
                && r.width() * 2 < app.accessibility2.DeviceHelper.screenWidth) {
            request.out.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collectLargeNodes(node.getChild(i), request);
        }
    }

    /** Splits nodes into columns: a node joins the first column whose center X is within 12 px of its own. */
    public static java.util.List groupByColumn(java.util.List nodes) {
        java.util.List columns = new java.util.ArrayList();
        android.graphics.Rect r = new android.graphics.Rect();
        next:
        for (Object o : nodes) {
            ((android.view.accessibility.AccessibilityNodeInfo) o).getBoundsInScreen(r);
            for (Object column : columns) {
                if (Math.abs(getCenterX((java.util.List) column) - r.centerX()) <= 12) {
                    ((java.util.List) column).add(o);
                    continue next;
                }
            }
            java.util.List column = new java.util.ArrayList();
            column.add(o);
            columns.add(column);
        }
        return columns;
    }

    /** Sorts the columns by center X and joins neighbours whose X ranges overlap. */
    public static java.util.List mergeColumns(java.util.List columns) {
        java.util.List sorted = new java.util.ArrayList(columns);
        sortByCenterX(sorted);
        java.util.List merged = new java.util.ArrayList();
        int lastRight = Integer.MIN_VALUE;
        android.graphics.Rect r = new android.graphics.Rect();
        for (Object column : sorted) {
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (Object o : (java.util.List) column) {
                ((android.view.accessibility.AccessibilityNodeInfo) o).getBoundsInScreen(r);
                left = Math.min(left, r.left);
                right = Math.max(right, r.right);
            }
            if (!merged.isEmpty() && left < lastRight) {
                ((java.util.List) merged.get(merged.size() - 1)).addAll((java.util.List) column);
            } else {
                merged.add(new java.util.ArrayList((java.util.List) column));
            }
            lastRight = Math.max(lastRight, right);
        }
        return merged;
    }

    public static void sortByCenterX(java.util.List columns) {
        java.util.Collections.sort(columns, (a, b) -> Integer.compare(getCenterX((java.util.List) a), getCenterX((java.util.List) b)));
    }

    /** The mean center X of a column's nodes. */
    public static int getCenterX(java.util.List column) {
        android.graphics.Rect r = new android.graphics.Rect();
        long sum = 0;
        for (Object o : column) {
            ((android.view.accessibility.AccessibilityNodeInfo) o).getBoundsInScreen(r);
            sum += r.centerX();
        }
        return column.isEmpty() ? 0 : (int) (sum / column.size());
    }
}
