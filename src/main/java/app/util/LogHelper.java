package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.TextView;

/**
 * Shared string-building and logging outlines: each joins its parts in reading order and logs
 * the result under tag.
 */
public class LogHelper {

    public static void appendAndLog(StringBuilder prefix, int value, String tag) {
        Log.i(tag, prefix.append(value).toString());
    }

    public static void logWithType(StringBuilder prefix, int value, String tag) {
        Log.i(tag, prefix.append(value).toString());
    }

    public static void logCount(StringBuilder prefix, int value, String tag) {
        Log.i(tag, prefix.append(value).toString());
    }

    public static void log(StringBuilder prefix, int value, String tag) {
        Log.i(tag, prefix.append(value).toString());
    }

    public static void log(String label, String value, String tag) {
        Log.i(tag, label + value);
    }

    public static void logValue(String label, String value, String tag) {
        Log.i(tag, label + value);
    }

    public static void info(String label, String value, String tag) {
        Log.i(tag, label + value);
    }

    public static void v(String label, String value, String tag) {
        Log.v(tag, label + value);
    }

    public static void logNumber(String message, int value, String tag) {
        Log.i(tag, message + value);
    }

    public static String buildMessage(String a, int b, String c, int d, String e) {
        return a + b + c + d + e;
    }

    public static StringBuilder concat(String a, int b, String c, int d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    /** prefix + value, e.g. ("Cannot find runner for cond: " , 3). */
    public static String concat(int value, String prefix) {
        return prefix + value;
    }

    public static String concatInt(int value, String prefix) {
        return prefix + value;
    }

    public static String withPrefix(int value, String prefix) {
        return prefix + value;
    }

    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    public static void setTextColor(Context context, int colorRes, Resources.Theme theme, TextView view) {
        view.setTextColor(context.getResources().getColor(colorRes, theme));
    }
}
