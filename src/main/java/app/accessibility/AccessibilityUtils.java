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
}
