/*
 * Parses a condition string of the form call(args)[.key | [index]] [operator value] into a call
 * text, an optional key, an operator code and a parsed right-hand value, and evaluates it.
 * evaluate passes the call text to Action.parseJson and takes a value from the returned JSON
 * through resolve and lookup; node.* keys are read instead from the first node of
 * Action.currentContext via getNodeProperty. That value is then either returned or compared with
 * the right-hand value using compareValues, which recurses through compareObjects and
 * compareArrays for JSON containers. Errors are reported through the shared static lastError, so a
 * caller must read it right after a null result, before any other call overwrites it.
 */
package scroll;

import android.graphics.Rect;

import app.apps.Command;
import app.apps.ValueParser;
import exceptions.ActionException;
import app.accessibility2.Selector2;
import app.accessibility2.UiNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionExpression extends Action {
    /**
     * Maps operator text to the op code switched on in evaluate: 1 equal, 2 not equal, 3 less, 4
     * greater, 5 less-or-equal, 6 greater-or-equal. Insertion order matters because the static
     * block builds the regex alternation from this order, and two-character operators must be
     * tried first; otherwise "a>=5" would match ">" and leave "=5" as the right value.
     */
    public static final LinkedHashMap comparisonCodes = new LinkedHashMap<>();
    /**
     * Matches any text with no whitespace; used when the part after the call is a key with no
     * comparison.
     */
    public static final Pattern nameOnlyPattern;
    /**
     * Group 1 is a word followed by parentheses containing no ')', and group 2 is whatever follows
     * the first ')'.
     */
    public static final Pattern functionPattern;
    /**
     * Group 1 is the lazily matched key text, group 2 the operator and group 3 the right-hand
     * text.
     */
    public static final Pattern comparisonPattern;
    // 1 = plain call, 2 = call with key, 3 = call with key and comparison
    public int type = 0;
    /**
     * Used when no key is given; resolve treats "retval" as the call's return value.
     */
    public String key = "retval";
    /**
     * One of the codes from comparisonCodes, set only for type 3.
     */
    public int opCode = 0;
    /**
     * Right-hand text as written, kept only for toString.
     */
    public String rightText = null;
    /**
     * Result of Command.parseArgument on rightText; evaluate compares against its value field.
     */
    public ValueParser rightParam = null;
    /**
     * Call text handed to Action.parseJson on each evaluate.
     */
    public String funcName = null;
    public final String input;
    public String trimmed;

    static {
        comparisonCodes.put(">=", 6);
        comparisonCodes.put("<=", 5);
        comparisonCodes.put("!=", 2);
        comparisonCodes.put(">", 4);
        comparisonCodes.put("<", 3);
        comparisonCodes.put("==", 1);
        comparisonCodes.put("=", 1);
        nameOnlyPattern = Pattern.compile("^([^\\s]+)$");
        functionPattern = Pattern.compile("^(\\w+\\([^)]*\\))(.*)$");
        // Joins the operator keys with "|" in map order, giving ">=|<=|!=|>|<|==|=". No operator
        // contains a regex metacharacter, so each is used as written.
        StringBuilder sb = new StringBuilder();
        boolean z = true;
        for (String str : (Set<String>) comparisonCodes.keySet()) {
            if (z) {
                z = false;
            } else {
                sb.append("|");
            }
            sb.append(str);
        }
        // Example: ".count >= 3" gives group 1 ".count", group 2 ">=" and group 3 "3"; "== 5"
        // gives an empty group 1, which the constructor maps to the key "retval".
        comparisonPattern = Pattern.compile("^(.*?)\\s*(" + sb.toString() + ")\\s*(.+)$");
    }

    /**
     * Fills type, funcName, key, opCode and the right-hand fields, and throws
     * IllegalArgumentException carrying lastError if the text fits no accepted form.
     */
    public ConditionExpression(String str) {
        boolean valid = false;
        this.needsWindow = false;
        this.input = str;
        String trim = str.trim();
        this.trimmed = trim;
        if (trim.isEmpty()) {
            lastError = "Blank string is found";
        } else {
            // find is anchored by ^ and $, so it only succeeds when the whole trimmed text starts
            // with a call.
            Matcher matcher = functionPattern.matcher(this.trimmed);
            if (matcher.find()) {
                this.funcName = matcher.group(1);
                String trim2 = matcher.group(2).trim();
                // [^)]* stops at the first ')', so "f(g())" splits into "f(g()" and ")"; that
                // single leftover ')' is moved back onto the call. A deeper nesting such as
                // "f(g(h()))" leaves "))", which is then rejected as a key.
                if (trim2.equals(")")) {
                    this.funcName = this.funcName + ")";
                    trim2 = "";
                }
                if ("".equals(trim2)) {
                    this.type = 1;
                    valid = true;
                } else {
                    Matcher matcher2 = nameOnlyPattern.matcher(trim2);
                    Matcher matcher3 = comparisonPattern.matcher(trim2);
                    // Both matchers run on the same text. When both match, as in ".a>1" with no
                    // spaces, the final else branch is taken and the text is read as a comparison.
                    boolean matches = matcher2.matches();
                    boolean matches2 = matcher3.matches();
                    if (!matches && !matches2) {
                        lastError = "Unmatched pattern. Specify: <function name>([arguments])[[.<name>] <comparison operator> <value>]";
                    } else if (matches && !matches2) {
                        this.type = 2;
                        valid = parseKey(matcher2.group(1));
                    } else {
                        boolean keyValid = true;
                        String trim3 = matcher3.group(1).trim();
                        // An empty key side, as in "f() == 1", compares the call's return value.
                        if ("".equals(trim3)) {
                            this.key = "retval";
                        } else {
                            keyValid = parseKey(trim3);
                        }
                        if (keyValid) {
                            String trim4 = matcher3.group(2).trim();
                            Integer num = (Integer) comparisonCodes.get(trim4);
                            if (num == null) {
                                lastError = "Invalid comparison operator: " + trim4;
                            } else {
                                this.opCode = num.intValue();
                                String trim5 = matcher3.group(3).trim();
                                // A null result means the right-hand text could not be parsed, and
                                // Command's own error message is copied into lastError.
                                ValueParser parseArgument = Command.parseArgument(trim5);
                                if (parseArgument == null) {
                                    lastError = Command.lastError;
                                } else {
                                    this.type = 3;
                                    this.rightText = trim5;
                                    this.rightParam = parseArgument;
                                    valid = true;
                                }
                            }
                        }
                    }
                }
            } else if (!this.trimmed.matches("^[A-Za-z0-9]+$")) {
                lastError = "Function format error";
            } else {
                this.type = 1;
                this.funcName = this.trimmed;
                valid = true;
            }
        }
        // Every failing branch above sets lastError before reaching here, so the exception message
        // carries the specific reason.
        if (!valid) {
            throw new IllegalArgumentException("Invalid input: " + Action.lastError);
        }
    }

    /**
     * Turns the constructor's exception into a null return, leaving the message (with its "Invalid
     * input: " prefix) in lastError.
     */
    public static ConditionExpression tryParse(String str) {
        try {
            return new ConditionExpression(str);
        } catch (IllegalArgumentException e) {
            lastError = e.getMessage();
            return null;
        }
    }

    /**
     * Decides truthiness from the runtime class name. Zero numbers, empty strings, the
     * two-character literals '' and "" and JSONObject.NULL are false, while any JSON object or
     * array, even an empty one, is true. Any class not listed, for example Long, returns null with
     * lastError set.
     */
    public static Boolean toBoolean(Object obj) {
        String simpleName = obj.getClass().getSimpleName();
        // Checked before the class-name tests, because JSONObject.NULL's class name matches none
        // of them.
        if (obj == JSONObject.NULL) {
            return Boolean.FALSE;
        }
        if (simpleName.equals("String")) {
            String str = (String) obj;
            return Boolean.valueOf((str.equals("''") || str.equals("\"\"") || str.isEmpty()) ? false : true);
        } else if (simpleName.equals("Integer")) {
            return Boolean.valueOf(((Integer) obj).intValue() != 0);
        } else {
            if (simpleName.equals("Float") || simpleName.equals("Double")) {
                return Boolean.valueOf(((Number) obj).doubleValue() != 0.0d);
            } else if (simpleName.equals("JSONArray")) {
                return Boolean.TRUE;
            } else {
                if (simpleName.equals("Boolean")) {
                    return (Boolean) obj;
                }
                if (simpleName.equals("JSONObject")) {
                    return Boolean.TRUE;
                }
                lastError = "Undefined right param type, return false";
                return null;
            }
        }
    }

    /**
     * A "node." key ignores obj and reads the current node instead. A JSONObject is read by key
     * name, and a JSONArray only by a "[n]" key. Any other value is returned unchanged whatever
     * the key, so a key applied to a scalar has no effect.
     */
    public static Object lookup(Object obj, String str) {
        if (str.startsWith("node.")) {
            return getNodeProperty(str);
        }
        boolean z = obj instanceof JSONObject;
        Object obj2 = null;
        if (z) {
            try {
                // JSONObject.get throws for a missing key, and that becomes a null return with
                // lastError set.
                return ((JSONObject) obj).get(str);
            } catch (JSONException unused) {
                lastError = "The key " + str + " cannot be found";
                return null;
            }
        } else if (!(obj instanceof JSONArray)) {
            return obj;
        } else {
            Integer num = null;
            if (str.startsWith("[") && str.endsWith("]")) {
                String trim = str.substring(1, str.length() - 1).trim();
                try {
                    num = Integer.valueOf(Integer.parseInt(trim));
                } catch (NumberFormatException unused2) {
                    lastError = "The string is not a valid integer.";
                }
            } else {
                lastError = "Invalid array format .[<integer>]";
            }
            if (num == null) {
                return null;
            }
            JSONArray jSONArray = (JSONArray) obj;
            int intValue = num.intValue();
            int length = jSONArray.length();
            // Negative indexes count from the end: with length 3, "[-1]" becomes 2 and "[-4]"
            // becomes -1, which is out of bounds.
            if (intValue < 0) {
                intValue += length;
            }
            if (intValue >= 0 && intValue < length) {
                Object opt = jSONArray.opt(intValue);
                // A null element is returned as JSONObject.NULL, so a null return from this method
                // always signals an error.
                obj2 = opt != null ? opt : JSONObject.NULL;
            } else {
                lastError = "Index out of bound";
            }
            return obj2;
        }
    }

    /**
     * When the result has a "retval" entry and no entry named by the key, the key is applied to
     * the retval value instead. For example, {"retval":[5,6]} with "[1]" gives 6, and
     * {"retval":{"a":1}} with "a" gives 1. A null lookup becomes an ActionException rather than a
     * null return.
     */
    public static Object resolve(JSONObject jSONObject, String str) {
        Object lookup;
        // An entry in the result named exactly like the key takes priority over digging into
        // retval.
        if (jSONObject.has("retval") && !jSONObject.has(str)) {
            Object opt = jSONObject.opt("retval");
            if (str.equals("retval")) {
                return opt;
            }
            lookup = lookup(opt, str);
        } else {
            lookup = lookup(jSONObject, str);
        }
        if (lookup != null) {
            return lookup;
        }
        throw new ActionException(Action.lastError);
    }

    /**
     * Reads node.<name> from the first node of Action.currentContext. Missing description or text
     * values become JSONObject.NULL so that resolve does not treat them as errors, while invalid
     * names return null with lastError set.
     */
    public static Object getNodeProperty(String str) {
        if (!str.startsWith("node.")) {
            return null;
        }
        UiNode firstNode = Action.currentContext.getFirstNode();
        String[] split = str.split("\\.");
        boolean z = true;
        str = split[1];
        int i = 0;
        // The sentinel keeps c outside 0 to 3 when the bounds sub-name is unknown, sending it to
        // the default case.
        char c = 65535;
        switch (str) {
            case "description":
                Object description = firstNode.getDescription();
                return description != null ? description : JSONObject.NULL;
            case "bounds":
                Rect bounds = firstNode.getBounds();
                // "node.bounds" returns the whole Rect, while "node.bounds.top" and the other
                // three sides return one Integer.
                if (split.length == 2) {
                    return bounds;
                }
                String str2 = split[2];
                switch (str2) {
                    case "top":
                        c = 0;
                        break;
                    case "right":
                        c = 1;
                        break;
                    case "left":
                        c = 2;
                        break;
                    case "bottom":
                        c = 3;
                        break;
                }
                switch (c) {
                    case 0:
                        return Integer.valueOf(bounds.top);
                    case 1:
                        return Integer.valueOf(bounds.right);
                    case 2:
                        return Integer.valueOf(bounds.left);
                    case 3:
                        return Integer.valueOf(bounds.bottom);
                    default:
                        lastError = "Invalid bounds type";
                        return null;
                }
            case "resourceId":
                Object resolveName = Selector2.resolveName(2, firstNode.node.getViewIdResourceName(), firstNode.node.getPackageName().toString());
                return resolveName != null ? resolveName : JSONObject.NULL;
            case "text":
                Object text = firstNode.getText();
                return text != null ? text : JSONObject.NULL;
            case "class":
                return Selector2.resolveName(3, firstNode.node.getClassName().toString(), firstNode.node.getPackageName().toString());
            case "packageName":
                return firstNode.node.getPackageName().toString();
            default:
                // Names starting with "is" are boolean checks: the rest has its first letter
                // lowercased, so "isEnabled" becomes "enabled". A bare "is" is rejected.
                if (!str.startsWith("is")) {
                    lastError = "Invalid node type";
                    return null;
                } else if (str.length() != 2) {
                    String sb2 = str.substring(2, 3).toLowerCase() + str.substring(3);
                    String text2 = firstNode.getText();
                    if ("number".equals(sb2)) {
                        // Accepts an optional minus sign and digits with an optional fraction, so
                        // "-3.5" is true while "1e3", ".5" and a null text are false.
                        if (text2 == null || !text2.matches("-?\\d+(\\.\\d+)?")) {
                            z = false;
                        }
                        return Boolean.valueOf(z);
                    } else if ("integer".equals(sb2)) {
                        if (text2 == null || !text2.matches("-?\\d+")) {
                            z = false;
                        }
                        return Boolean.valueOf(z);
                    } else {
                        // Only names found among the first 12 entries of UiNode.PROPERTY_NAMES are
                        // read from the node; any other name fails.
                        while (i < 12) {
                            if (UiNode.PROPERTY_NAMES[i].equals(sb2)) {
                                return firstNode.getBooleanProperty(sb2);
                            }
                            i++;
                        }
                        lastError = "Property name not found";
                        return null;
                    }
                } else {
                    lastError = "Invalid property name";
                    return null;
                }
        }
    }

    /**
     * Turns literal text into an echo(...) call text so that it can go through the same call path
     * as a function. Text not starting with '{' or '[' is wrapped whole, for example "abc" becomes
     * "echo(abc)". JSON literals are checked and may keep a trailing accessor outside the
     * parentheses. Null means rejected, with lastError set.
     */
    public static String toEchoCall(String str) {
        boolean startsWith = str.trim().startsWith("{");
        boolean startsWith2 = str.trim().startsWith("[");
        String[] strArr = null;
        if (startsWith || startsWith2) {
            // Any input ending in ']' whose last '[' is past index 0 and follows a closing ']' or
            // '}' is read as a literal followed by an index, so the bracket text must be an
            // integer. For example, "[1,2][0]" becomes "echo([1,2])[0]".
            int lastIndexOf = str.lastIndexOf(91);
            int lastIndexOf2 = str.lastIndexOf(93);
            if (lastIndexOf > 0 && lastIndexOf2 == str.length() - 1
                    && (str.substring(0, lastIndexOf).trim().endsWith("]") || str.substring(0, lastIndexOf).trim().endsWith("}"))) {
                String substring = str.substring(0, lastIndexOf);
                String substring2 = str.substring(lastIndexOf);
                String substring3 = substring2.substring(1, substring2.length() - 1);
                // Example: "[1,2][x]" is rejected here, because "x" is not an integer.
                if (substring3.matches("-?\\d+")) {
                    strArr = new String[]{substring, substring2};
                } else {
                    lastError = "Array index must be numeric, found: " + substring3;
                }
            } else {
                int lastIndexOf3 = str.lastIndexOf(".");
                // Only objects split at the last dot, when it follows the last '}'. For example,
                // "{"a":{"b":1}}.a" becomes "echo({"a":{"b":1}}).a". Arrays keep the whole text
                // with no accessor.
                strArr = (!str.startsWith("{") || lastIndexOf3 == -1 || lastIndexOf3 < str.lastIndexOf("}")) ? new String[]{str, ""} : new String[]{str.substring(0, lastIndexOf3), str.substring(lastIndexOf3 + 1)};
            }
            if (strArr == null) {
                return null;
            }
            // Catches input such as ".a", where nothing precedes the accessor.
            if (strArr[0].isEmpty()) {
                lastError = "Invalid input";
                return null;
            }
            // Only checks that the part before the accessor is valid JSON
            Object parsed;
            try {
                String json = strArr[0].trim();
                if (json.startsWith("{")) {
                    parsed = new JSONObject(json);
                } else if (json.startsWith("[")) {
                    parsed = new JSONArray(json);
                } else {
                    lastError = "Not a valid JSON object or array";
                    parsed = null;
                }
            } catch (Exception e) {
                lastError = e.getMessage();
                parsed = null;
            }
            if (parsed == null) {
                return null;
            }
            // The dot is restored only when the literal starts with '{', because an index keeps
            // its own brackets. For example, {"a":1}.a becomes "echo({"a":1}).a".
            return "echo(" + strArr[0] + ")" + (strArr[1].isEmpty() ? "" : (startsWith ? "." : "") + strArr[1]);
        }
        return "echo(" + str + ")";
    }

    /**
     * Tests deep equality only: it returns 0 when the arrays are equal element by element and -1
     * otherwise, and never a positive value. Unequal lengths fail at once. Nested containers
     * recurse, and scalars must compare as exactly 0 through compareValues, so 1 and 1.0 count as
     * equal. A type pair compareValues cannot order counts as unequal, though lastError is still
     * set.
     */
    public static int compareArrays(JSONArray jSONArray, JSONArray jSONArray2) {
        if (jSONArray.length() != jSONArray2.length()) {
            return -1;
        }
        for (int i = 0; i < jSONArray.length(); i++) {
            Object opt = jSONArray.opt(i);
            Object opt2 = jSONArray2.opt(i);
            boolean z = opt instanceof JSONObject;
            if (z && (opt2 instanceof JSONObject)) {
                if (compareObjects((JSONObject) opt, (JSONObject) opt2) != 0) {
                    return -1;
                }
            } else if ((opt instanceof JSONArray) && (opt2 instanceof JSONArray)) {
                if (compareArrays((JSONArray) opt, (JSONArray) opt2) != 0) {
                    return -1;
                }
            } else if (opt != null && opt2 != null) {
                Integer compareValues = compareValues(opt, opt2);
                if (compareValues == null || compareValues.intValue() != 0) {
                    return -1;
                }
            } else if ((opt == null && opt2 != null) || (opt2 == null && opt != null)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Same equality-only contract as compareArrays. Equal sizes plus every key of the first object
     * being present in the second with an equal value is enough, since each key appears only once.
     */
    public static int compareObjects(JSONObject jSONObject, JSONObject jSONObject2) {
        if (jSONObject.length() != jSONObject2.length()) {
            return -1;
        }
        Iterator<String> keys = jSONObject.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            if (!jSONObject2.has(next)) {
                return -1;
            }
            Object opt = jSONObject.opt(next);
            Object opt2 = jSONObject2.opt(next);
            boolean z = opt instanceof JSONObject;
            if (z && (opt2 instanceof JSONObject)) {
                if (compareObjects((JSONObject) opt, (JSONObject) opt2) != 0) {
                    return -1;
                }
            } else if ((opt instanceof JSONArray) && (opt2 instanceof JSONArray)) {
                if (compareArrays((JSONArray) opt, (JSONArray) opt2) != 0) {
                    return -1;
                }
            } else if (opt != null && opt2 != null) {
                Integer compareValues = compareValues(opt, opt2);
                if (compareValues == null || compareValues.intValue() != 0) {
                    return -1;
                }
            } else if ((opt == null && opt2 != null) || (opt2 == null && opt != null)) {
                return -1;
            }
        }
        return 0;
    }

    // Returns -1/0/1 for ordered values, 2 (equal) or 3 (not equal) for JSON objects and arrays
    public static Integer compareValues(Object obj, Object obj2) {
        // Starts at 1 for the case where the left side is JSONObject.NULL and the right is not.
        // The tail below thus orders NULL as greater than any value, gives -1 for a value compared
        // with NULL, and 0 for NULL with NULL.
        int result = 1;
        if (obj != JSONObject.NULL && obj2 != JSONObject.NULL) {
            boolean z5 = obj instanceof String;
            if (z5 && (obj2 instanceof String)) {
                // Strings are compared as text, even when they hold digits, so "10" against "9"
                // gives -1.
                return Integer.valueOf(Integer.signum(((String) obj).compareTo((String) obj2)));
            }
            if ((obj instanceof Integer) && (obj2 instanceof Integer)) {
                return Integer.valueOf(((Integer) obj).compareTo((Integer) obj2));
            }
            boolean z2 = obj instanceof Boolean;
            if (z2 && (obj2 instanceof Boolean)) {
                return Integer.valueOf(((Boolean) obj).compareTo((Boolean) obj2));
            }
            if ((obj instanceof Double) && (obj2 instanceof Double)) {
                return Integer.valueOf(((Double) obj).compareTo((Double) obj2));
            }
            if ((obj instanceof JSONObject) && (obj2 instanceof JSONObject)) {
                return Integer.valueOf(compareObjects((JSONObject) obj, (JSONObject) obj2) != 0 ? 3 : 2);
            }
            if ((obj instanceof JSONArray) && (obj2 instanceof JSONArray)) {
                return Integer.valueOf(compareArrays((JSONArray) obj, (JSONArray) obj2) != 0 ? 3 : 2);
            }
            // Mixed types fall back to doubles. Booleans become 1 or 0, and strings use their
            // leading number, so "12px" against Integer 10 gives 1. A string with no leading
            // number, or a JSON container paired with a scalar, returns null.
            Double left = null;
            if (obj instanceof Number) {
                left = Double.valueOf(((Number) obj).doubleValue());
            } else if (z2) {
                left = Double.valueOf(((Boolean) obj).booleanValue() ? 1.0d : 0.0d);
            } else if (z5) {
                String str = (String) obj;
                Matcher matcher = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)").matcher(str);
                if (matcher.find()) {
                    left = Double.valueOf(Double.parseDouble(matcher.group(1)));
                }
            }
            Double right = null;
            if (obj2 instanceof Number) {
                right = Double.valueOf(((Number) obj2).doubleValue());
            } else if (obj2 instanceof Boolean) {
                right = Double.valueOf(((Boolean) obj2).booleanValue() ? 1.0d : 0.0d);
            } else if (obj2 instanceof String) {
                String str2 = (String) obj2;
                Matcher matcher2 = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)").matcher(str2);
                if (matcher2.find()) {
                    right = Double.valueOf(Double.parseDouble(matcher2.group(1)));
                }
            }
            if (left != null && right != null) {
                return Integer.valueOf(left.compareTo(right));
            }
            lastError = "Unmatched or unsupported data type: " + obj.getClass().getSimpleName() + " vs "
                    + obj2.getClass().getSimpleName();
            return null;
        }
        if (obj == obj2) {
            result = 0;
        } else if (obj != JSONObject.NULL) {
            result = -1;
        }
        return Integer.valueOf(result);
    }

    /**
     * The flag matters only for a bare call. With true it returns retval if present, otherwise the
     * whole result object. With false it goes through resolve, which throws an ActionException
     * when the result has no retval. Type 2 returns the resolved key value, and type 3 returns a
     * Boolean comparison result. Failures return null with lastError set, except for errors raised
     * in resolve, which propagate as exceptions.
     */
    public final Object evaluate(boolean z) {
        Boolean bool;
        Integer num;
        JSONObject parseJson = Action.parseJson(this.funcName);
        if (parseJson == null) {
            return null;
        }
        int i2 = this.type;
        if (i2 == 1) {
            return z ? parseJson.has("retval") ? parseJson.opt("retval") : parseJson : resolve(parseJson, "retval");
        } else if (i2 == 2) {
            return resolve(parseJson, this.key);
        } else {
            if (i2 == 3) {
                Object resolve = resolve(parseJson, this.key);
                if (resolve == null) {
                    return null;
                }
                if (this.rightParam == null) {
                    return toBoolean(resolve);
                }
                Object obj = this.rightParam.value;
                if (obj == null) {
                    lastError = "Right param has invalid value";
                    return null;
                }
                // A right-hand value that is itself a ConditionExpression is evaluated with false
                // first, so its retval, key value or Boolean is what gets compared.
                if (obj instanceof ConditionExpression) {
                    obj = ((ConditionExpression) obj).evaluate(false);
                    if (obj == null) {
                        return null;
                    }
                }
                num = compareValues(resolve, obj);
                if (num == null) {
                    return null;
                }
                // Codes 2 and 3 come only from comparing two JSON objects or two arrays. They are
                // shifted to 0 or 1, so {"a":1} against {"a":2} gives 3, then 1, making == false
                // and != true. Ordering operators are refused for these types.
                if (num.intValue() >= 2) {
                    int i3 = this.opCode;
                    if (i3 != 1 && i3 != 2) {
                        lastError = "This data type only allow == or !=";
                        return null;
                    }
                    num = Integer.valueOf(num.intValue() - 2);
                }
                // Example: with opCode 5 (<=), a result of -1 or 0 is true. An opCode of 0 cannot
                // occur for type 3, because the constructor sets both type and opCode together.
                switch (this.opCode) {
                    case 1:
                        bool = Boolean.valueOf(num.intValue() == 0);
                        break;
                    case 2:
                        bool = Boolean.valueOf(num.intValue() != 0);
                        break;
                    case 3:
                        bool = Boolean.valueOf(num.intValue() == -1);
                        break;
                    case 4:
                        bool = Boolean.valueOf(num.intValue() == 1);
                        break;
                    case 5:
                        bool = Boolean.valueOf(num.intValue() == -1 || num.intValue() == 0);
                        break;
                    case 6:
                        bool = Boolean.valueOf(num.intValue() == 1 || num.intValue() == 0);
                        break;
                    default:
                        lastError = "Invalid opCode: " + this.opCode;
                        bool = null;
                        break;
                }
                return bool;
            }
            lastError = "Internal error, undefined type in ConditionExp";
            return null;
        }
    }

    /**
     * Accepts ".name", stored as "name", or "[n]", stored with its brackets so that lookup can
     * read it as an array index. Text such as "name" without a prefix, or a lone ".", sets
     * lastError and returns false.
     */
    public final Boolean parseKey(String str) {
        String trim = str.trim();
        if (trim.startsWith(".") || trim.startsWith("[")) {
            this.key = trim.startsWith(".") ? trim.substring(1).trim() : trim;
            if (!"".equals(this.key)) {
                return Boolean.TRUE;
            }
            lastError = "Empty string is not allowed";
            return Boolean.FALSE;
        }
        lastError = "Need to specify '.' for JSON name or [] with array index";
        return Boolean.FALSE;
    }

    /**
     * Produces funcName|key|opCode|rightText|rightParam|false|, with a trailing '|' and "null"
     * written in place of missing fields. For example, "f() == 5" gives "f()|retval|1|5|" followed
     * by rightParam's own text and "|false|".
     */
    @Override
    public final String toString() {
        Object[] values = {this.funcName, this.key, Integer.valueOf(this.opCode), this.rightText, this.rightParam, Boolean.FALSE};
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (value != null) {
                sb.append(value);
                sb.append("|");
            } else {
                sb.append("null|");
            }
        }
        return sb.toString();
    }
}
