package app.locale;

/**
 * String concatenation outlines: every method joins its arguments in reading order.
 */
public class Strings {

    public static String appendPair(StringBuilder sb, String separator, String value) {
        return sb.append(separator).append(value).toString();
    }

    public static String appendTo(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String joinWith(String a, String separator, String b) {
        return a + separator + b;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String appendString(String a, String b) {
        return a + b;
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** prefix + value + suffix. */
    public static String concat(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String concatAll(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    public static String format(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /** The plain text of a char sequence (spans dropped) followed by suffix. */
    public static String toPlainText(Object text, String suffix) {
        return String.valueOf(text) + suffix;
    }
}
