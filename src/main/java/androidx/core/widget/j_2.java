package androidx.core.widget;

import android.text.Html;
import android.text.Spanned;

/** HTML to styled text and back (legacy mode 0). */
public final class j_2 {
    public static Spanned b(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static String f(Spanned text) {
        return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
    }
}
