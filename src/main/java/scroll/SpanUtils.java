package scroll;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.json.JSONException;
import org.json.JSONObject;

/** Describes one span of a styled text: class, range, covered text and its main value. */
public final class SpanUtils {
    public static JSONObject toJson(Spanned text, Object span) {
        JSONObject object = new JSONObject();
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        try {
            object.put("type", span.getClass().getSimpleName());
            object.put("start", start);
            object.put("end", end);
            object.put("text", start >= 0 && end >= start ? text.subSequence(start, end).toString() : "");
            if (span instanceof URLSpan) {
                object.put("url", ((URLSpan) span).getURL());
            } else if (span instanceof StyleSpan) {
                object.put("style", ((StyleSpan) span).getStyle());
            } else if (span instanceof ForegroundColorSpan) {
                object.put("color", String.format("#%08X", ((ForegroundColorSpan) span).getForegroundColor()));
            }
        } catch (JSONException e) {
            // keys are fixed strings
        }
        return object;
    }
}
