package app.apps;

import com.android.billingclient.api.u_2;

import org.json.JSONArray;
import org.json.JSONObject;

import scroll.ConditionExpression;

/**
 * One parsed script argument: its text (quoted strings without their quotes), its type (1 string,
 * 2 integer, 3 decimal, 4 boolean, 5 function, 6 null, 7 hex, 8 object, 9 array, 10 unquoted) and,
 * its value (the string, number, boolean, JSONObject.NULL, ConditionExpression, JSONObject or
 * JSONArray it stands for).
 */
public final class ValueParser {
    public String text;
    public int type;
    public Object value;

    /** Null, with Command.lastError set, when the text does not hold its type. */
    public ValueParser convert(u_2 match) {
        type = match.type;
        text = match.text;
        try {
            switch (type) {
                case 1:
                    text = text.substring(1, text.length() - 1);
                    value = Command.unescapeTokens(text);
                    break;
                case 2: {
                    // Beyond the int range the value stays a Long; Command.getInteger still parses the text.
                    long number = Long.parseLong(text);
                    value = number == (int) number ? (Object) (int) number : (Object) number;
                    break;
                }
                case 3:
                    value = Double.valueOf(text);
                    break;
                case 4:
                    value = Boolean.valueOf(text);
                    break;
                case 6:
                    value = JSONObject.NULL;
                    break;
                case 7:
                    value = (int) Long.parseLong(text.substring(2), 16);
                    break;
                case 5: {
                    String whole = match.text + match.rest;
                    text = whole;
                    ConditionExpression expression = ConditionExpression.tryParse(whole);
                    if (expression == null) {
                        Command.lastError = scroll.Action.lastError;
                        return null;
                    }
                    value = expression;
                    break;
                }
                case 8:
                    value = new JSONObject(text);
                    break;
                case 9:
                    value = new JSONArray(text);
                    break;
                default:
                    value = text;
                    break;
            }
        } catch (Exception e) {
            Command.lastError = "Invalid format: " + e.getMessage();
            return null;
        }
        return this;
    }
}
