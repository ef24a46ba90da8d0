/*
 * Dispatches script commands: execute switches on commandType to pick a command family, and within
 * a family the command name or its arguments pick the variant. Most branches read the shared node
 * selection from Action.currentContext, or query nodes from the command's arguments, then act on
 * those nodes or on the device and write the result into this.params through the Action.put
 * helpers. A failure usually returns false after copying a helper's lastError into
 * Action.lastError, while some paths throw instead, such as EmptyResultException,
 * UnsupportedApiException and ScriptException. Long-running commands bracket their work with
 * UiHelper.startTimeout and UiHelper.stopTimeout. Several branches replace the shared selection
 * with setNodes, so later commands see the new node list.
 */
package scroll;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.TypefaceSpan;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.uiautomator.UiObject;
import androidx.test.uiautomator.UiObjectNotFoundException;
import androidx.test.uiautomator.UiScrollable;
import androidx.test.uiautomator.UiSelector;

import com.bumptech.glide.manager.ForegroundNodes;
import com.google.android.gms.internal.play_billing.v1_2;
import com.lornevan.uiautomator.bootstrap.Logger;
import com.lornevan.uiautomator.bootstrap.SocketServer;

import app.accessibility.AccessibilityUtils;
import app.accessibility2.AppFinder;
import app.accessibility2.ConfigKey;
import app.accessibility2.DeviceHelper;
import app.accessibility2.InputActions;
import app.accessibility2.MatchOptions;
import app.accessibility2.Selector2;
import app.accessibility2.UiNode;
import app.apps.Command;
import app.apps.ValueParser;
import common.CommandRequest;
import condition.WaitCondition;
import errors.AbortException;
import errors.EmptyResultException;
import errors.NodeNotFoundException;
import errors.ScriptException;
import errors.UnsupportedApiException;
import tasks.TaskRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves many script commands. commandType picks a family and the command name picks the variant.
 * Values go into this.params, and a false return leaves the reason in Action.lastError.
 */
public final class ScrollCommand2 extends Action {
    /**
     * Fixed at construction and read only by execute. Values 0 to 28 have their own branches. Any
     * other value, including a negative one, falls to the default branch, which serves waitQuery
     * and the node-existence check.
     */
    public final int commandType;

    /**
     * Binds one command name to the family given by type. Several names can share a family because
     * the branches test command.name to choose their variant.
     */
    public ScrollCommand2(String name, int type) {
        super(name);
        this.commandType = type;
    }

    /**
     * Binds several names to one family, as the single-name constructor does.
     */
    public ScrollCommand2(String[] names, int type) {
        super(names);
        this.commandType = type;
    }

    /**
     * Every branch casts request.payload to Command. Returning true means this.params holds the
     * reply; returning false means Action.lastError explains the failure. Exceptions from queries
     * and helpers pass out of this method, except where a branch catches them.
     */
    @Override
    public final boolean execute(CommandRequest request) {
        switch (this.commandType) {
            case 0: {
                Command command = (Command) request.payload;
                String name = command.name;
                // With exactly one match, the property value is stored bare. Otherwise the result
                // is a JSON array with one entry per node in query order, so zero matches give an
                // empty array rather than a failure.
                ArrayList nodes = Action.queryNodes(command);
                if (nodes.size() == 1) {
                    UiNode node = (UiNode) nodes.get(0);
                    // The node is refreshed before the read so the value reflects the current
                    // screen instead of the state cached when the node was found.
                    node.refreshNode();
                    Object value = getNodeProperty(node, name);
                    // An unknown property name makes getNodeProperty return null, which is stored
                    // as JSONObject.NULL instead of failing the command.
                    Action.putKeyed(this.params, null, value == null ? JSONObject.NULL : value);
                } else {
                    JSONArray array = new JSONArray();
                    int size = nodes.size();
                    int i = 0;
                    while (i < size) {
                        UiNode node = (UiNode) nodes.get(i);
                        i++;
                        node.refreshNode();
                        Object value = getNodeProperty(node, name);
                        if (value == null) {
                            // A null value keeps its slot as JSONObject.NULL, so array positions
                            // stay aligned with the queried nodes.
                            value = JSONObject.NULL;
                        }
                        array.put(value);
                    }
                    Action.putRetval(this.params, array);
                }
                return true;
            }
            case 1: {
                Command command = (Command) request.payload;
                String name = command.name;
                // This family has three variants. test:htmlToSpans parses an HTML argument,
                // test:getSpans lists the spans of one node's text, and every other name returns
                // node text, with HTML added when the text is styled.
                if (name.equals("test:htmlToSpans")) {
                    // The replacements target the literal two-character sequences backslash-r and
                    // backslash-n written in the script, not real line breaks. The combined pair
                    // is replaced first, so the input a\r\nb becomes "a b" with one space instead
                    // of two.
                    String html = command.requireString(0).replace("\\r\\n", " ").replace("\\n", " ").replace("\\r", " ").trim();
                    if (!html.isEmpty()) {
                        Spanned spanned;
                        // Html.FROM_HTML_MODE_LEGACY on API 24 and later keeps the same parsing as
                        // the one-argument fromHtml used below that level.
                        if (Build.VERSION.SDK_INT >= 24) {
                            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            spanned = Html.fromHtml(html);
                        }
                        Object value;
                        // When any span is present, the reply is an array holding one
                        // SpanUtils.toJson entry per span, in getSpans order. Without spans, the
                        // plain converted text is returned as a string.
                        if (spanned.getSpans(0, spanned.length(), Object.class).length > 0) {
                            JSONArray array = new JSONArray();
                            value = array;
                            Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
                            for (Object span : spans) {
                                array.put(SpanUtils.toJson(spanned, span));
                            }
                        } else {
                            value = spanned.toString();
                        }
                        if (value instanceof JSONArray) {
                            Action.putRetval(this.params, (JSONArray) value);
                            return true;
                        }
                        Action.putKeyed(this.params, null, value);
                        return true;
                    }
                    // An input that is empty after trimming, including one made only of escape
                    // sequences, ends here, and the case returns false at its end.
                    Action.lastError = "Html string is empty";
                } else if (!name.equals("test:getSpans")) {
                    ArrayList nodes = Action.queryNodes(command);
                    // A single match returns a bare value. Plain text goes back as the filtered
                    // string from UiNode.getText, and styled text goes back as an object filled by
                    // putNodeText.
                    if (nodes.size() == 1) {
                        UiNode node = (UiNode) nodes.get(0);
                        node.refreshNode();
                        // The test reads the raw CharSequence held by the AccessibilityNodeInfo,
                        // because UiNode.getText yields a plain string with any styling dropped.
                        if (!(node.node.getText() instanceof Spanned)) {
                            Object text = node.getText();
                            Action.putKeyed(this.params, null, text == null ? JSONObject.NULL : text);
                            return true;
                        }
                        putNodeText(this.params, node);
                        return true;
                    }
                    // Several matches produce an array whose entries are either all bare strings
                    // or all objects, chosen once for the whole list by the scan below.
                    JSONArray array = new JSONArray();
                    // Plain strings are returned unless at least one node holds styled text
                    boolean plainOnly = true;
                    int size = nodes.size();
                    int i = 0;
                    while (i < size) {
                        Object o = nodes.get(i);
                        i++;
                        if (((UiNode) o).node.getText() instanceof Spanned) {
                            plainOnly = false;
                            break;
                        }
                    }
                    int size2 = nodes.size();
                    int i2 = 0;
                    while (i2 < size2) {
                        UiNode node = (UiNode) nodes.get(i2);
                        i2++;
                        // The object is used only in styled mode. In plain mode each entry is a
                        // bare string or JSONObject.NULL.
                        JSONObject object = new JSONObject();
                        node.refreshNode();
                        if (plainOnly) {
                            Object text = node.getText();
                            if (text == null) {
                                text = JSONObject.NULL;
                            }
                            array.put(text);
                            continue;
                        }
                        putNodeText(object, node);
                        array.put(object);
                    }
                    Action.putRetval(this.params, array);
                    return true;
                } else {
                    // test:getSpans reads a single node. Only one optional argument, the span
                    // class filter, is allowed, as assertArgRange(command, 0, 1) enforces.
                    UiNode node = Action.queryNodeOptional(command, 0, 1);
                    int argCount = command.getArgumentCount();
                    CharSequence text = node.node.getText();
                    Action.assertArgRange(command, 0, 1);
                    // Null text fails with "The text is null". Text without spans is returned as a
                    // plain string, and any filter argument is then ignored.
                    if (text == null) {
                        Action.lastError = "The text is null";
                    } else {
                        boolean isSpanned = text instanceof Spanned;
                        if (!isSpanned) {
                            Action.putKeyed(this.params, null, text.toString());
                            return true;
                        }
                        ArrayList<String> classNames;
                        if (argCount == 1) {
                            JSONArray names;
                            if (command.getArgumentCount() > 0) {
                                ValueParser argument = (ValueParser) command.arguments.get(0);
                                Object value = command.getValue(0);
                                int type = argument.type;
                                // Only argument types 1 and 9 are turned into a JSONArray by
                                // Command.toJsonArray. Any other type records "Expect array or
                                // string with semicolon" and leaves names null for requireValue.
                                if (type != 1 && type != 9) {
                                    Command.lastError = "Expect array or string with semicolon";
                                    names = null;
                                } else {
                                    names = Command.toJsonArray(value);
                                }
                            } else {
                                names = null;
                            }
                            Command.requireValue(names);
                            classNames = new ArrayList<>(names.length());
                            // Every entry must be a String. The first entry that is not stops the
                            // loop, and the command fails with "Not a string" copied from
                            // Command.lastError.
                            for (int i = 0; i < names.length(); i++) {
                                Object o = names.opt(i);
                                if (!(o instanceof String)) {
                                    Command.lastError = "Not a string";
                                    classNames = null;
                                    break;
                                }
                                classNames.add((String) o);
                            }
                            if (classNames == null) {
                                Action.lastError = Command.lastError;
                                return false;
                            }
                        } else {
                            classNames = null;
                        }
                        JSONArray array;
                        if (!isSpanned) {
                            array = new JSONArray();
                        } else {
                            Spanned spanned = (Spanned) text;
                            ArrayList<Class> spanClasses = new ArrayList<>();
                            collect: {
                                if (classNames != null) {
                                    int size = classNames.size();
                                    int i = 0;
                                    while (i < size) {
                                        String className = classNames.get(i);
                                        i++;
                                        Class spanClass;
                                        // A null or blank name, or a name that neither lookup
                                        // resolves, aborts the whole filter. The array becomes
                                        // null and the command returns false.
                                        if (className != null && !className.trim().isEmpty()) {
                                            String trimmed = className.trim();
                                            try {
                                                // The name is first tried as fully qualified, such
                                                // as android.text.style.BulletSpan. A short name
                                                // such as BulletSpan fails that lookup and is
                                                // retried with the package prefix.
                                                spanClass = Class.forName(trimmed);
                                            } catch (ClassNotFoundException e) {
                                                // Short names refer to the android.text.style package
                                                try {
                                                    spanClass = Class.forName("android.text.style." + trimmed);
                                                } catch (ClassNotFoundException e2) {
                                                    Action.lastError = "Cannot find span class: ".concat(className);
                                                    spanClass = null;
                                                }
                                            }
                                        } else {
                                            spanClass = null;
                                        }
                                        if (spanClass == null) {
                                            array = null;
                                            break collect;
                                        }
                                        spanClasses.add(spanClass);
                                    }
                                    // An empty filter list yields no classes and an empty result,
                                    // which ends in "Cannot find span information" instead of
                                    // matching every span.
                                    if (spanClasses.isEmpty()) {
                                        array = new JSONArray();
                                        break collect;
                                    }
                                }
                                // matchAll holds only when no filter argument was given, since an
                                // empty filter list already left the block above.
                                boolean matchAll = spanClasses.isEmpty();
                                Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
                                array = new JSONArray();
                                for (Object span : spans) {
                                    if (!matchAll) {
                                        int size = spanClasses.size();
                                        int i = 0;
                                        while (i < size) {
                                            Class spanClass = spanClasses.get(i);
                                            i++;
                                            // The inner loop breaks on the first matching class,
                                            // so a span that is an instance of two listed classes
                                            // is emitted once.
                                            if (spanClass.isInstance(span)) {
                                                array.put(SpanUtils.toJson(spanned, span));
                                                break;
                                            }
                                        }
                                    } else {
                                        array.put(SpanUtils.toJson(spanned, span));
                                    }
                                }
                            }
                        }
                        if (array != null) {
                            // Zero matching spans fail with a message instead of returning an
                            // empty array.
                            if (array.length() != 0) {
                                Action.putRetval(this.params, array);
                                return true;
                            }
                            Action.lastError = "Cannot find span information";
                        }
                    }
                }
                return false;
            }
            case 2: {
                Command command = (Command) request.payload;
                // The family serves filter and a conditional form. In both, the first argument is
                // an expression obtained from getFunction and checked by requireValue.
                boolean isFilter = command.name.equals("filter");
                ConditionExpression expression = command.getFunction(0);
                Command.requireValue(expression);
                if (isFilter) {
                    // A non-null anchor means a filter is already iterating, which produces the
                    // nesting error set below.
                    if (Action.currentContext.mAnchor == null) {
                        Action.assertArgCount(command, 1);
                        // This only logs a warning. An expression that never reads node still runs
                        // and keeps either all of the nodes or none of them.
                        if (!expression.input.contains("node.")) {
                            Logger.debug("filter does not contain node.X, likely a mistake");
                        }
                        ArrayList matched = new ArrayList<>();
                        ArrayList nodes = Action.currentContext.getNodes();
                        int size = nodes.size();
                        int i = 0;
                        while (i < size) {
                            UiNode node = (UiNode) nodes.get(i);
                            i++;
                            // The expression reads the node under test from the context
                            Action.currentContext.mAnchor = node;
                            // A null evaluation result aborts the whole filter with false. The
                            // anchor is cleared first so later commands do not see the node under
                            // test.
                            Object value = expression.evaluate(false);
                            Boolean passed;
                            if (value == null) {
                                passed = null;
                            } else {
                                passed = ConditionExpression.toBoolean(value);
                            }
                            if (passed == null) {
                                Action.currentContext.mAnchor = null;
                                return false;
                            }
                            if (passed) {
                                // Matches keep the order of the current selection.
                                matched.add(node);
                            }
                        }
                        Action.currentContext.mAnchor = null;
                        // No match throws EmptyResultException instead of returning false, and the
                        // current selection is left unchanged in that case.
                        if (matched.isEmpty()) {
                            throw new EmptyResultException();
                        }
                        Action.currentContext.setNodes(matched);
                        Action.putTrue(this.params);
                        return true;
                    }
                    Action.lastError = "Cannot nested forEach/filter";
                } else {
                    // The conditional form takes the expression, a then-script and an optional
                    // else-script. An argument of type 6 in either script position is taken as no
                    // script.
                    Action.assertArgRange(command, 2, 3);
                    String thenScript;
                    if (command.getType(1) != 6) {
                        thenScript = command.getString(1);
                        Command.requireValue(thenScript);
                    } else {
                        thenScript = null;
                    }
                    String elseScript;
                    if (command.getArgumentCount() == 3 && command.getType(2) != 6) {
                        elseScript = command.getString(2);
                        Command.requireValue(elseScript);
                    } else {
                        elseScript = null;
                    }
                    // At least one script must be present. When both are absent, the expression is
                    // never evaluated.
                    if (thenScript == null && elseScript == null) {
                        Action.lastError = "Cannot set both then and else to null";
                    } else {
                        // The expression is evaluated only once, after both script arguments are
                        // validated, so a bad script argument fails before the evaluation runs. A
                        // null result fails the command with false.
                        Object value = expression.evaluate(false);
                        Boolean passed;
                        if (value == null) {
                            passed = null;
                        } else {
                            passed = ConditionExpression.toBoolean(value);
                        }
                        if (passed != null) {
                            Logger.info("Comparison Expression: " + passed);
                            if (passed) {
                                // A branch that has no script reports true and leaves the rest of
                                // this.params as it was.
                                if (thenScript == null) {
                                    Action.putTrue(this.params);
                                    return true;
                                }
                                // A script result replaces this.params as a whole. A null result
                                // from runScript falls through to false.
                                JSONObject object = Action.parseJson(thenScript);
                                if (object != null) {
                                    this.params = object;
                                    return true;
                                }
                            } else {
                                if (elseScript == null) {
                                    Action.putTrue(this.params);
                                    return true;
                                }
                                JSONObject object = Action.parseJson(elseScript);
                                if (object != null) {
                                    this.params = object;
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
            case 3: {
                // The result of queryNode is not kept. collectNodes then reads
                // Action.currentContext directly.
                Action.queryNode((Command) request.payload);
                // A name ending in X, in any case, selects mode 1; every other name selects mode
                // 2. For example, findX gives 1 and find gives 2.
                int mode = ((Command) request.payload).name.toUpperCase().endsWith("X") ? 1 : 2;
                List nodes = AppFinder.collectNodes(Action.currentContext, mode);
                if (nodes == null) {
                    Action.lastError = AppFinder.lastError;
                    return false;
                }
                // A non-null list replaces the shared selection, and its size is reported under
                // "count".
                Action.setNodes(nodes);
                Action.putValue(this.params, "count", nodes.size());
                return true;
            }
            case 4: {
                UiNode node = Action.currentContext.getFirstNode();
                MatchOptions options = new MatchOptions(0);
                options.strict = false;
                // Only the first current node is examined. It runs through countAncestors with
                // non-strict MatchOptions(0), and any count above zero reports true.
                boolean found = Selector2.countAncestors(node, options) > 0;
                Action.putKeyed(this.params, null, found);
                return true;
            }
            case 5: {
                Command command = (Command) request.payload;
                // Exactly one argument is allowed. A null value from getValue fails with the
                // message left in Command.lastError.
                Action.assertArgCount(command, 1);
                String name = ((Command) request.payload).name;
                Object value = command.getValue(0);
                if (value == null) {
                    Action.lastError = Command.lastError;
                    return false;
                }
                arithmetic: {
                    String expr;
                    // A JSONObject value, such as the reply of an earlier command, supplies only
                    // its "retval" string as the expression. Without a retval, or with a retval
                    // that is not a string, the object itself is stored unchanged.
                    if (value instanceof JSONObject) {
                        Object retval = ((JSONObject) value).opt("retval");
                        if (retval == null) {
                            break arithmetic;
                        }
                        if (retval instanceof String) {
                            expr = (String) retval;
                        } else {
                            expr = null;
                        }
                    } else if (value instanceof String) {
                        expr = (String) value;
                    } else {
                        expr = null;
                    }
                    if (expr != null) {
                        // Arithmetic is tried only when the text, with whitespace removed, has no
                        // ASCII letters and contains an operand, operator, operand run such as 3*4
                        // or (1+2)-5. Inputs such as x+1 or 42 pass through as strings.
                        Pattern pattern = Pattern.compile("(\\d+|\\(.*?\\))\\s*[-+*/%]\\s*(\\d+|\\(.*?\\))");
                        String compact = expr.replaceAll("\\s+", "");
                        if (!compact.matches(".*[a-zA-Z].*") && pattern.matcher(compact).find()) {
                            // Evaluate the arithmetic expression with an operand and an operator stack
                            String[] tokens = expr.replaceAll("\\s+", "").split("(?<=[-+*/()%])|(?=[-+*/()%])");
                            Stack<Double> operands = new Stack<>();
                            Stack<Character> operators = new Stack<>();
                            Number number = null;
                            evaluate: {
                                for (String token : tokens) {
                                    if (token.isEmpty()) {
                                        continue;
                                    }
                                    char c = token.charAt(0);
                                    // Tokens that start with a digit are parsed as doubles, so 1.5
                                    // is accepted. A token such as .5 starts with another
                                    // character and reaches the unexpected-token error.
                                    if (c >= '0' && c <= '9') {
                                        operands.push(Double.parseDouble(token));
                                        continue;
                                    }
                                    if (c == '(') {
                                        operators.push(c);
                                        continue;
                                    }
                                    if (c == ')') {
                                        // A closing parenthesis reduces operators back to the
                                        // matching '(' and then discards it. If no '(' is left,
                                        // the parentheses are mismatched.
                                        while (!operators.isEmpty() && operators.peek() != '(') {
                                            operands.push(applyOperator(operators.pop(), operands.pop(), operands.pop()));
                                        }
                                        if (!operators.isEmpty() && operators.peek() == '(') {
                                            operators.pop();
                                            continue;
                                        }
                                        Action.lastError = "Invalid expression: Mismatched parentheses.";
                                        break evaluate;
                                    }
                                    if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '(' || c == ')') {
                                        while (!operators.empty()) {
                                            char top = operators.peek();
                                            // The pop loop stops at a parenthesis, and a *, / or %
                                            // does not pop a waiting + or -. Every other pending
                                            // operator is applied first, so equal precedence runs
                                            // left to right. For 2+3*4, the '*' finds '+' on top
                                            // and is pushed, and the end reduces 3*4=12, then
                                            // 2+12=14. For 8-3-2, the second '-' first reduces
                                            // 8-3=5, and the end gives 5-2=3.
                                            if (top == '(' || top == ')' || (c == '*' || c == '/' || c == '%')
                                                    && (top == '+' || top == '-')) {
                                                break;
                                            }
                                            operands.push(applyOperator(operators.pop(), operands.pop(), operands.pop()));
                                        }
                                        operators.push(c);
                                        continue;
                                    }
                                    Action.lastError = "Invalid expression: Unexpected token '" + token + "'";
                                    break evaluate;
                                }
                                // Operators left after the last token are applied in stack order.
                                // A '(' still on the stack means the parentheses are mismatched.
                                while (!operators.empty()) {
                                    if (operators.peek() == '(') {
                                        Action.lastError = "Invalid expression: Mismatched parentheses.";
                                        break evaluate;
                                    }
                                    operands.push(applyOperator(operators.pop(), operands.pop(), operands.pop()));
                                }
                                // After an error break, number stays null and the original string
                                // is stored. Action.lastError is set, yet the command still
                                // returns true.
                                Double top = operands.pop();
                                number = top;
                                double doubleValue = top;
                                // For example, 10/4 keeps the Double 2.5, while 10/5 gives 2.0,
                                // which equals its long cast and is stored as the Long 2.
                                long whole = (long) doubleValue;
                                // Whole numbers are reported without a fraction
                                if (doubleValue == whole) {
                                    number = whole;
                                }
                            }
                            if (number != null) {
                                value = number;
                            }
                        }
                    }
                }
                if (value instanceof String) {
                    String text = (String) value;
                    value = text;
                    Pattern nodePattern = ConditionExpression.functionPattern;
                    // A string starting with "node." is resolved by
                    // ConditionExpression.getNodeProperty. A null result throws ScriptException
                    // carrying Action.lastError instead of returning false.
                    if (text.startsWith("node.")) {
                        value = ConditionExpression.getNodeProperty(text);
                        if (value == null) {
                            throw new ScriptException(Action.lastError);
                        }
                    }
                }
                Action.putKeyed(this.params, null, value);
                // For log, the value is first stored and then logged together with the whole
                // params object. Every key is then removed through the iterator, so the reply
                // carries only the entry from putTrue.
                if (name.equals("log")) {
                    Logger.info("Log: " + this.params.toString());
                    Iterator<String> keys = this.params.keys();
                    while (keys.hasNext()) {
                        keys.next();
                        keys.remove();
                    }
                    Action.putTrue(this.params);
                }
                return true;
            }
            case 6: {
                String name = ((Command) request.payload).name;
                // Test commands for MainThread. A name that matches no case falls to default and
                // still returns true with params untouched.
                switch (name) {
                    case "test:looper:start":
                        MainThread.start();
                        Action.putTrue(this.params);
                        break;
                    case "test:looper:taskA":
                        // taskA and taskB send message codes 1 and 2 with fixed strings through
                        // MainThread.sendMessage.
                        MainThread.sendMessage(1, "Hello, how are you");
                        Action.putTrue(this.params);
                        break;
                    case "test:looper:taskB":
                        MainThread.sendMessage(2, "Have a nice day");
                        Action.putTrue(this.params);
                        break;
                    case "test:looper:post": {
                        TaskRunnable task = new TaskRunnable(3);
                        // MainThread.start is called before the TaskRunnable built with 3 is
                        // posted to MainThread.handler.
                        MainThread.start();
                        MainThread.handler.post(task);
                        Action.putTrue(this.params);
                        break;
                    }
                    case "test:looper:quit": {
                        // The looper is quit only if one was recorded. MainThread.thread and
                        // MainThread.running are cleared in every case.
                        Looper looper = MainThread.looper;
                        if (looper != null) {
                            looper.quit();
                        }
                        MainThread.thread = null;
                        MainThread.running = false;
                        Action.putTrue(this.params);
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
            case 7: {
                boolean success = true;
                // listAndroidSettings returns the known setting action names from
                // SettingsActions.getSettingActions under "list". Every other name in this family
                // opens one setting.
                if (((Command) request.payload).name.equals("listAndroidSettings")) {
                    ArrayList settings = SettingsActions.settingActions;
                    JSONArray array = new JSONArray();
                    for (String setting : (List<String>) SettingsActions.getSettingActions()) {
                        array.put(setting);
                    }
                    Action.putValue(this.params, "list", array);
                } else {
                    Command command = (Command) request.payload;
                    Action.assertArgCount(command, 1);
                    String settingName = command.requireString(0);
                    ArrayList settings = SettingsActions.settingActions;
                    boolean opened;
                    done: {
                        failed: {
                            // An empty name fails with "Invalid setting name" before the API level
                            // is checked.
                            if (settingName.length() == 0) {
                                SettingsActions.lastMessage = "Invalid setting name";
                            } else {
                                int sdk = Build.VERSION.SDK_INT;
                                // Below API 29 this throws UnsupportedApiException instead of
                                // returning false.
                                if (sdk < 29) {
                                    throw new UnsupportedApiException("The feature requires at least API 29 but found " + sdk);
                                }
                                // Spaces become underscores and the text is upper-cased, and
                                // _SETTINGS is appended unless already present. For example,
                                // "wifi" becomes WIFI_SETTINGS and "display" becomes
                                // DISPLAY_SETTINGS.
                                String action = settingName.replaceAll(" ", "_").toUpperCase();
                                if (!action.endsWith("_SETTINGS") && !action.equals("SETTINGS")) {
                                    action = action.concat("_SETTINGS");
                                }
                                // A leading '+' skips the check against the known settings
                                if (action.trim().charAt(0) == '+') {
                                    action = action.substring(1);
                                } else if (SettingsActions.getSettingActions().indexOf(action.toUpperCase()) == -1) {
                                    SettingsActions.lastMessage = "Cannot find the setting";
                                    break failed;
                                }
                                // The platform action prefix is added, so WIFI_SETTINGS becomes
                                // android.settings.WIFI_SETTINGS.
                                if (!action.startsWith("android.settings.")) {
                                    action = "android.settings.".concat(action);
                                }
                                // The action is passed to a shell command, so only plain names are accepted
                                if (!action.matches("[A-Za-z0-9_.]+")) {
                                    SettingsActions.lastMessage = "Invalid setting name";
                                    break failed;
                                }
                                try {
                                    UiHelper.startTimeout();
                                    // There are two launch paths. When SocketServer.isATS() is
                                    // true, the intent is started from the target context.
                                    // Otherwise am start runs as a shell command, where -W waits
                                    // for the launch and --activity-reorder-to-front brings an
                                    // existing instance forward, and AppWaiter then waits on the
                                    // current package.
                                    if (SocketServer.isATS()) {
                                        Intent intent = new Intent(action);
                                        intent.setFlags(268435456);
                                        DeviceHelper.getTargetContext2().startActivity(intent);
                                    } else {
                                        Logger.debug("openSetting output: "
                                                + SettingsActions.device.executeShellCommand("am start -W --activity-reorder-to-front -a "
                                                + action));
                                        AppWaiter.waitForApp(DeviceHelper.getCurrentPackageName());
                                    }
                                } catch (Exception e) {
                                    SettingsActions.lastMessage = "Exception: " + e.toString();
                                    break failed;
                                } finally {
                                    UiHelper.stopTimeout();
                                }
                                opened = true;
                                break done;
                            }
                        }
                        // Every "break failed" lands here, and SettingsActions.lastMessage is copied
                        // to Action.lastError.
                        opened = false;
                    }
                    if (!opened) {
                        Action.lastError = SettingsActions.lastMessage;
                        success = false;
                    } else {
                        // On success, the reply holds true.
                        Action.putKeyed(this.params, null, opened);
                    }
                }
                return success;
            }
            case 8: {
                // Only names containing "Parents" are handled. Any other name in this family
                // returns false without setting a message here.
                if (((Command) request.payload).name.contains("Parents")) {
                    ArrayList parents = new ArrayList<>();
                    UiNode node = Action.queryNode((Command) request.payload);
                    int depth = 0;
                    do {
                        // Each iteration climbs one level. Inserting at index 0 puts the root
                        // first: for a node under A, which sits under root B, the list becomes [B,
                        // A].
                        node = node.getParent();
                        if (node == null) {
                            if (parents.isEmpty()) {
                                Action.lastError = "Cannot find parents";
                                return false;
                            }
                            // The collected ancestors replace the shared selection. A node with no
                            // parent fails with "Cannot find parents".
                            Action.currentContext.setNodes(parents);
                            Action.putTrue(this.params);
                            return true;
                        }
                        parents.add(0, node);
                    } while (++depth <= 20);
                    Action.lastError = "In loop of parents";
                }
                return false;
            }
            case 9: {
                Command command = (Command) request.payload;
                if (command.name.equals("setProgress")) {
                    // setProgress takes one or two arguments. The node comes from
                    // queryNodeFromArgs, and the progress value is read as a float from the first
                    // argument.
                    Action.assertArgRange(command, 1, 2);
                    UiNode node = Action.queryNodeFromArgs(command);
                    int sdk = Build.VERSION.SDK_INT;
                    boolean progressible;
                    // ACTION_SET_PROGRESS is available from API 24. Below that level,
                    // reportUnsupported is called and the node counts as not progressible, which
                    // leads to the failure message.
                    if (sdk >= 24) {
                        progressible = node.node.getActionList()
                                .contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
                    } else {
                        UiNode.reportUnsupported("isProgressible");
                        progressible = false;
                    }
                    if (progressible) {
                        float progress = command.getFloat(0);
                        int state = InputActions.state;
                        boolean set = false;
                        if (sdk >= 24) {
                            Bundle bundle = new Bundle();
                            bundle.putFloat("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE", progress);
                            // The performAction result is stored as the reply. A false result
                            // still makes the command return true.
                            set = node.node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(),
                                    bundle);
                        }
                        Action.putKeyed(this.params, null, set);
                        return true;
                    }
                    Action.lastError = "Node is not progressible node";
                } else {
                    // Any other name reads the range of a progressible node instead of setting it.
                    UiNode node = Action.queryNode(command);
                    boolean progressible;
                    if (Build.VERSION.SDK_INT >= 24) {
                        progressible = node.node.getActionList()
                                .contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
                    } else {
                        UiNode.reportUnsupported("isProgressible");
                        progressible = false;
                    }
                    if (progressible) {
                        DeviceHelper deviceHelper = Selector2.sAccessHelper;
                        AccessibilityNodeInfo.RangeInfo rangeInfo = node.node.getRangeInfo();
                        JSONObject object;
                        if (rangeInfo != null) {
                            object = new JSONObject();
                            int type = rangeInfo.getType();
                            // The type codes 0, 1 and 2 map to int, float and percent, following
                            // the RangeInfo RANGE_TYPE constants. Any other code is labelled
                            // unknown, while the raw code is still stored under "type".
                            String typeString = type != 0 ? type != 1 ? type != 2 ? "unknown" : "percent" : "float" : "int";
                            float min = rangeInfo.getMin();
                            float max = rangeInfo.getMax();
                            float current = rangeInfo.getCurrent();
                            try {
                                object.put("type", rangeInfo.getType());
                                object.put("typeString", typeString);
                                object.put("min", min);
                                object.put("max", max);
                                object.put("current", current);
                            } catch (JSONException e) {
                                Selector2.sLastError = e.toString();
                                object = null;
                            }
                        } else {
                            // A node without range info stores null, and a JSONException also
                            // stores null after setting Selector2.sLastError. Both still return
                            // true.
                            object = null;
                        }
                        Action.putKeyed(this.params, null, object);
                        return true;
                    }
                    Action.lastError = "Node is not progressible node";
                }
                return false;
            }
            case 10: {
                String name = ((Command) request.payload).name;
                int type;
                // The name is first mapped to a small code. Unknown names get -1 and fail in the
                // default case with "Invalid Command".
                switch (name) {
                    case "getWindowSecured":
                        type = 0;
                        break;
                    case "getWindowSecuredDebug":
                        type = 1;
                        break;
                    case "aaiAvailable":
                        type = 2;
                        break;
                    case "getPackageName":
                        type = 3;
                        break;
                    case "getCurrentPackageName":
                        type = 4;
                        break;
                    case "getDeviceName":
                        type = 5;
                        break;
                    case "getAllPackageNames":
                        type = 6;
                        break;
                    case "getCount":
                        type = 7;
                        break;
                    default:
                        type = -1;
                        break;
                }
                switch (type) {
                    case 1:
                        // The debug name sets v1_2.a to true and then falls through into case 0.
                        // The finally block there resets it to false on every exit, including the
                        // break.
                        v1_2.a = true;
                    case 0:
                        try {
                            Boolean secured = DeviceHelper.isWindowSecured();
                            // A null result means the state could not be determined. The break
                            // leaves the switch and returns false with DeviceHelper.lastError.
                            if (secured == null) {
                                Action.lastError = DeviceHelper.lastError;
                                break;
                            }
                            Action.putKeyed(this.params, null, secured);
                        } finally {
                            v1_2.a = false;
                        }
                        return true;
                    case 2: {
                        JSONObject result = this.params;
                        DeviceHelper deviceHelper = Selector2.sAccessHelper;
                        // Selector2.sAccessHelper is replaced with DeviceHelper.getInstance()
                        // before the root is read. The availability check requires both a root
                        // node and its package name.
                        Selector2.sAccessHelper = DeviceHelper.getInstance();
                        AccessibilityNodeInfo root = DeviceHelper.getActiveRootNode();
                        // "available" is true only when an active root node exists and that root
                        // reports a package name.
                        Action.putValue(result, "available", root != null && root.getPackageName() != null);
                        return true;
                    }
                    case 3:
                    case 4:
                        // getPackageName and getCurrentPackageName return the same value, taken
                        // from DeviceHelper.getCurrentPackageName.
                        Action.putKeyed(this.params, null, DeviceHelper.getCurrentPackageName());
                        return true;
                    case 5:
                        Action.putKeyed(this.params, null, DeviceHelper.getDeviceAlias());
                        return true;
                    case 6: {
                        List windows = DeviceHelper.getWindows2();
                        ArrayList packageNames = new ArrayList<>();
                        // Windows whose root is null are logged and skipped, and roots without a
                        // package name are skipped. Duplicate names are dropped while keeping
                        // first-seen order, and an empty result fails.
                        for (AccessibilityWindowInfo window : (List<AccessibilityWindowInfo>) windows) {
                            AccessibilityNodeInfo root = window.getRoot();
                            if (root == null) {
                                Logger.debug("Skipping null root node for window: " + window.toString());
                                continue;
                            }
                            if (root.getPackageName() == null) {
                                continue;
                            }
                            String packageName = root.getPackageName().toString();
                            if (!packageNames.contains(packageName)) {
                                packageNames.add(packageName);
                            }
                        }
                        if (packageNames.isEmpty()) {
                            Action.lastError = "Cannot find package name";
                            break;
                        }
                        JSONArray array = new JSONArray(packageNames);
                        Action.putRetval(this.params, array);
                        return true;
                    }
                    case 7:
                        try {
                            // getCount reports 0 for a null list, for NodeNotFoundException and
                            // for EmptyResultException. AbortException is rethrown so an abort
                            // still stops the script.
                            List nodes = Action.queryNodes((Command) request.payload);
                            Action.putValue(this.params, "count", nodes == null ? 0 : nodes.size());
                            return true;
                        } catch (AbortException e) {
                            throw e;
                        } catch (NodeNotFoundException | EmptyResultException e) {
                            Action.putValue(this.params, "count", 0);
                            return true;
                        }
                    default:
                        Action.lastError = "Invalid Command: ".concat(name);
                        break;
                }
                return false;
            }
            case 11: {
                // Finds the package of the current input method. Every failure path leaves its
                // message in DeviceHelper.lastError, which is copied to Action.lastError below.
                InputMethodManager manager = (InputMethodManager) DeviceHelper.getAppContext().getSystemService("input_method");
                String packageName;
                if (manager != null) {
                    InputMethodInfo info;
                    // From API 34 the framework's getCurrentInputMethodInfo is used. Older levels
                    // instead match the default_input_method secure setting against the enabled
                    // input method list.
                    if (Build.VERSION.SDK_INT >= 34) {
                        info = manager.getCurrentInputMethodInfo();
                        if (info == null) {
                            DeviceHelper.lastError = "Cannot obtain current input method info";
                            packageName = null;
                        } else {
                            packageName = info.getPackageName();
                        }
                    } else {
                        List<InputMethodInfo> enabledInputMethods = manager.getEnabledInputMethodList();
                        info = null;
                        if (enabledInputMethods != null && !enabledInputMethods.isEmpty()) {
                            String defaultId = Settings.Secure.getString(DeviceHelper.getAppContext().getContentResolver(),
                                    "default_input_method");
                            if (defaultId != null && !defaultId.isEmpty()) {
                                for (InputMethodInfo candidate : enabledInputMethods) {
                                    // Only an exact id match counts. If nothing matches, info
                                    // stays null and the command fails with whatever
                                    // DeviceHelper.lastError already held.
                                    if (candidate.getId().equals(defaultId)) {
                                        info = candidate;
                                        break;
                                    }
                                }
                            } else {
                                DeviceHelper.lastError = "Error getting InputMethodInfo";
                            }
                        }
                        if (info == null) {
                            packageName = null;
                        } else {
                            packageName = info.getPackageName();
                        }
                    }
                } else {
                    DeviceHelper.lastError = "Cannot obtain InputMethodManager";
                    packageName = null;
                }
                if (packageName == null) {
                    Action.lastError = DeviceHelper.lastError;
                    return false;
                }
                Action.putKeyed(this.params, null, packageName);
                return true;
            }
            case 12:
                return getListItemTexts(request);
            case 13: {
                Action.assertArgCount((Command) request.payload, 0);
                // A copy is sorted and filtered, so the shared selection changes only through
                // setNodes.
                ArrayList nodes = new ArrayList<>(Action.currentContext.getNodes());
                Selector2.sortByY(nodes);
                // The filtered copy replaces the selection only when AppFinder.filterList returns
                // true. Either way, "count" reports the size of the copy.
                if (AppFinder.filterList(nodes)) {
                    Action.setNodes(nodes);
                }
                Action.putValue(this.params, "count", nodes.size());
                return true;
            }
            case 14:
                return recycleNodes(request);
            case 15: {
                Command command = (Command) request.payload;
                Action.assertArgRange(command, 0, 1);
                // Zero or one argument is allowed. A single argument is echoed back; with no
                // argument, true is stored.
                if (command.getArgumentCount() == 1) {
                    Object value = command.getValue(0);
                    if (value == null) {
                        Action.lastError = Command.lastError;
                        return false;
                    }
                    Action.putKeyed(this.params, null, value);
                } else {
                    Action.putTrue(this.params);
                }
                // request.status is set to 2 only on a successful path. A null argument returns
                // false before reaching this line.
                request.status = 2;
                return true;
            }
            case 16:
                return handleScrollTest(request);
            case 17:
                return swipeHorizontalScrollable(request);
            case 18:
                return handleSwipe(request);
            case 19:
                return inputText(request);
            case 20:
                return checkShowOnScreen(request);
            case 21:
                return sleepFor(request);
            case 22:
                return sortNodes(request);
            case 23:
                return handleSystemCommand(request);
            case 24:
                return listProcesses(request);
            case 25:
                return waitForAccessibilityEvent(request);
            case 26:
                // Returns the fixed value 20 and takes no arguments.
                Action.putKeyed(this.params, null, 20);
                return true;
            case 27:
                return countNodes(request);
            case 28:
                return waitForWindowUpdate2(request);
            default: {
                Command command = (Command) request.payload;
                // The default family covers waitQuery and an existence check for every other name.
                if (!command.name.equals("waitQuery")) {
                    Action.assertArgRange(command, 0, 2);
                    // With no arguments, the check reports whether the current selection is
                    // non-empty.
                    if (command.getArgumentCount() == 0) {
                        Action.putKeyed(this.params, null, !Action.currentContext.getNodes().isEmpty());
                        return true;
                    }
                    int timeout;
                    if (command.getArgumentCount() == 2) {
                        timeout = command.getInt(1);
                        // The timeout argument is removed so the later requireString(0) and
                        // assertArgCount(command, 1) see only the query.
                        command.removeArgument(1);
                    } else {
                        timeout = 0;
                    }
                    Selector2 context = Action.currentContext;
                    if (timeout > 0) {
                        // A positive timeout requires the parsed query header to start with 2;
                        // otherwise the command fails.
                        if (((Integer) AppFinder.parseQueryHeader(command.requireString(0))[0]).intValue() != 2) {
                            Action.lastError = "Timeout is only applicable to new query (prefixed with +)";
                            return false;
                        }
                    } else {
                        // -1 marks "no timeout", and resolveNodes then receives 0.
                        timeout = -1;
                    }
                    boolean found = false;
                    try {
                        ArrayList nodes;
                        if (command.getArgumentCount() == 0) {
                            nodes = Action.currentContext.getNodes();
                        } else {
                            Action.assertArgCount(command, 1);
                            nodes = Action.resolveNodes(timeout == -1 ? 0 : timeout, context, command.requireString(0));
                        }
                        if (nodes != null) {
                            found = true;
                        }
                    } catch (AbortException e) {
                        throw e;
                    } catch (Exception e) {
                        // Any other failure means the query found nothing
                    }
                    Action.putKeyed(this.params, null, found);
                    return true;
                }
                Action.assertArgRange(command, 1, 2);
                String query = command.requireString(0);
                // waitQuery takes a query and an optional timeout, which defaults to 2000. A
                // non-null result stores true; otherwise AppFinder.lastError is reported.
                if (AppFinder.waitForQuery(command.getArgumentCount() == 2 ? command.getInt(1) : 2000, Action.currentContext, query) != null) {
                    Action.putTrue(this.params);
                    return true;
                }
                Action.lastError = AppFinder.lastError;
                return false;
            }
        }
    }

    /**
     * Collects texts from enabled list_item children of the current package's recycler_view.
     * Resource ids are built as package + ":id/" + name, and the child count is re-read on each
     * pass.
     */
    private final boolean getListItemTexts(CommandRequest request) {
        String prefix = DeviceHelper.getCurrentPackageName() + ":id/";
        UiObject obj = new UiScrollable(new UiSelector().resourceId(prefix + "recycler_view"));
        JSONArray array = new JSONArray();
        int i = 0;
        while (true) {
            try {
                int i2 = i;
                if (i2 < obj.getChildCount()) {
                    UiObject object = obj.getChild(new UiSelector().resourceId(prefix + "list_item").enabled(true).instance(i2));
                    // A null child is logged and skipped, but the index still advances.
                    if (object == null) {
                        Logger.debug("execute: uiObject is null");
                    } else {
                        String text = object.getText();
                        array.put(text);
                    }
                    i = i2 + 1;
                } else {
                    // No texts store the string "null" rather than JSONObject.NULL. A
                    // UiObjectNotFoundException at any step fails with "Object not found".
                    if (array.length() == 0) {
                        Action.putKeyed(this.params, null, "null");
                    } else {
                        Action.putRetval(this.params, array);
                    }
                    return true;
                }
            } catch (UiObjectNotFoundException e) {
                Action.lastError = "Object not found";
                return false;
            }
        }
    }

    /**
     * The name "refresh" refreshes every queried node. Any other name in this family recycles each
     * node's AccessibilityNodeInfo, after which those node objects should not be read again.
     */
    private final boolean recycleNodes(CommandRequest request) {
        boolean refresh = ((Command) request.payload).name.equals("refresh");
        int i = 0;
        if (refresh) {
            ArrayList nodes = Action.queryNodes((Command) request.payload);
            int size = nodes.size();
            while (i < size) {
                ((UiNode) nodes.get(i)).refreshNode();
                i++;
            }
        } else {
            ArrayList nodes2 = Action.queryNodes((Command) request.payload);
            int size2 = nodes2.size();
            while (i < size2) {
                ((UiNode) nodes2.get(i)).node.recycle();
                i++;
            }
        }
        Action.putTrue(this.params);
        return true;
    }

    /**
     * Test scroll commands act on the first node of the current selection and fail when that
     * selection is empty or null. A name that matches no variant returns true with nothing stored.
     */
    private final boolean handleScrollTest(CommandRequest request) {
        Boolean success;
        if (Action.currentContext.getNodes() == null || Action.currentContext.getNodes().isEmpty()) {
            Action.lastError = "No node found";
            return false;
        }
        UiNode first = (UiNode) Action.currentContext.getNodes().get(0);
        Command pCommand = (Command) request.payload;
        String name = pCommand.name;
        if (name.equals("test:scrollPage")) {
            Action.assertArgCount(pCommand, 2);
            // scrollPage passes an int and a float argument to ScrollUtils.performScroll. A null
            // result fails with ScrollUtils.lastError.
            Boolean performScroll = ScrollUtils.performScroll(first, pCommand.getInt(0), pCommand.getFloat(1));
            if (performScroll == null) {
                Action.lastError = ScrollUtils.lastError;
                return false;
            }
            Action.putKeyed(this.params, null, performScroll);
        } else if (name.equals("test:showOnScreen")) {
            Action.assertArgCount(pCommand, 0);
            Action.putKeyed(this.params, null, ScrollUtils.scrollFullyVisible(first));
        } else if (name.equals("test:scrollTo")) {
            Action.assertArgCount(pCommand, 1);
            String requireString = pCommand.requireString(0);
            char c = 65535;
            // The switch on hashCode is confirmed by equals, so only "top" and "bottom" are
            // accepted. For example, "top".hashCode() is 116*961+111*31+112=115029. Every other
            // string leaves c at 65535 and fails with "Invalid option".
            switch (requireString.hashCode()) {
                case 115029:
                    if (requireString.equals("top")) {
                        c = 0;
                        break;
                    }
                    break;
                case -1383228885:
                    if (requireString.equals("bottom")) {
                        c = 1;
                        break;
                    }
                    break;
            }
            switch (c) {
                case 0:
                    // -1 scrolls to the top edge and 1 to the bottom edge.
                    success = ScrollUtils.scrollToEdge(first, -1);
                    break;
                case 1:
                    success = ScrollUtils.scrollToEdge(first, 1);
                    break;
                default:
                    Action.lastError = "Invalid option";
                    return false;
            }
            if (success == null) {
                Action.lastError = ScrollUtils.lastError;
                return false;
            }
            Action.putKeyed(this.params, null, success);
        } else if (name.equals("test:scrollGetIndex")) {
            UiNode node = (UiNode) Action.currentContext.getNodes().get(0);
            Logger.debug("run: getIndex: " + node);
            // The enclosing scrollable node is looked up from the first node, and its first
            // visible row is returned. A null row fails with ScrollUtils.lastError.
            UiNode findScrollableNode2 = ScrollUtils.findScrollableNode2(node);
            Logger.debug("run: getIndex 2: " + findScrollableNode2);
            Integer firstVisibleRow = ScrollUtils.getFirstVisibleRow(findScrollableNode2);
            if (firstVisibleRow == null) {
                Action.lastError = ScrollUtils.lastError;
                return false;
            }
            Action.putKeyed(this.params, null, firstVisibleRow);
            return true;
        } else if (name.equals("test:scrollToIndex")) {
            UiNode findScrollableNode22 = ScrollUtils.findScrollableNode2((UiNode) Action.currentContext.getNodes().get(0));
            // The target row is the first argument. A null result from scrollToRow returns false
            // without setting a message here.
            int i = pCommand.getInt(0);
            Logger.debug("run: scrollable toindex: " + findScrollableNode22.getHexId() + ", index: " + i);
            Boolean scrollToRow = ScrollUtils.scrollToRow(findScrollableNode22, i);
            if (scrollToRow == null) {
                return false;
            }
            Action.putKeyed(this.params, null, scrollToRow);
            return true;
        } else if (name.equals("test:isRowBasedScrollable")) {
            UiNode findScrollableNode23 = ScrollUtils.findScrollableNode2((UiNode) Action.currentContext.getNodes().get(0));
            Logger.debug("run: scrollable: " + findScrollableNode23);
            boolean z = false;
            // Reports whether requireCollectionScrollable accepts the enclosing scrollable. A
            // rejection becomes false rather than a failure.
            if (ScrollUtils.requireCollectionScrollable(findScrollableNode23, "row-based scrolling") != null) {
                z = true;
            }
            Action.putKeyed(this.params, null, Boolean.valueOf(z));
        }
        return true;
    }

    /**
     * Takes a direction and an optional position, and swipes one HorizontalScrollView found among
     * all foreground nodes.
     */
    private final boolean swipeHorizontalScrollable(CommandRequest request) {
        Command pCommand = (Command) request.payload;
        Action.assertArgRange(pCommand, 1, 2);
        ArrayList allNodes = ForegroundNodes.collectAll();
        ArrayList scrollViews = new ArrayList<>();
        int size = allNodes.size();
        int i = 0;
        while (i < size) {
            UiNode node = (UiNode) allNodes.get(i);
            i++;
            // The match is on the class name suffix, so android.widget.HorizontalScrollView
            // qualifies, as does any class whose name ends the same way.
            if (node.node.getClassName() != null && node.node.getClassName().toString().endsWith(".HorizontalScrollView")) {
                scrollViews.add(node);
            }
        }
        Selector2.sortByY(scrollViews);
        String direction = pCommand.requireString(0);
        int position;
        if (pCommand.getArgumentCount() == 2) {
            position = pCommand.getInt(1);
        } else {
            position = 0;
        }
        // The views are ordered by Selector2.sortByY, and position counts in that order, starting
        // at 0 by default. A position equal to or past the number of views fails.
        if (position >= scrollViews.size()) {
            Action.lastError = "Position out of bound";
            return false;
        }
        UiNode target = (UiNode) scrollViews.get(position);
        ConfigKey key = ConfigKey.SWIPE_HORIZ_STEP;
        boolean swiped;
        if (direction.equals("left")) {
            ScrollHelper.ensureInstance();
            // Direction code 3 is used for left and 4 for right. Both use the step from
            // ConfigKey.SWIPE_HORIZ_STEP.
            swiped = ScrollHelper.swipeNode(target, 3, key.getValue());
        } else if (direction.equals("right")) {
            ScrollHelper.ensureInstance();
            swiped = ScrollHelper.swipeNode(target, 4, key.getValue());
        } else {
            Action.lastError = "Invalid direction";
            return false;
        }
        Action.putKeyed(this.params, null, swiped);
        return true;
    }

    private final boolean handleSwipe(CommandRequest request) {
        Boolean scrolled;
        Boolean bool4S;
        Command pCommand = (Command) request.payload;
        String name = pCommand.name;
        // getLastScrollEvent returns false with "Cannot find scroll event" in every case.
        if (name.equals("test:getLastScrollEvent")) {
            ReentrantLock reentrantLock = AccessibilityEventHandler.eventLock;
            Action.lastError = "Cannot find scroll event";
            return false;
        } else if (name.equals("swipeAcross")) {
            // swipeAcross takes the direction as its first argument. The node comes from
            // queryNodeOptional, and the step count comes from the second argument, defaulting to
            // 50.
            UiNode pNode = Action.queryNodeOptional(pCommand, 1, 2);
            int level = -1;
            switch (pCommand.requireString(0)) {
                case "up":
                    level = 0;
                    break;
                case "down":
                    level = 1;
                    break;
                case "left":
                    level = 2;
                    break;
                case "right":
                    level = 3;
                    break;
            }
            if (level == -1) {
                Action.lastError = "Invalid direction";
                return false;
            }
            int steps = pCommand.getArgumentCount() > 1 ? pCommand.getInt(1) : 50;
            ScrollHelper helper = ScrollHelper.instance;
            Rect r = pNode.getBounds();
            // Swipes stay 5 pixels inside the node bounds
            switch (level) {
                case 0:
                    // Each swipe stays 5 pixels inside the bounds and needs a span over 10 pixels.
                    // For example, with top 100 and bottom 300, "up" swipes from (centerX, 295) to
                    // (centerX, 105).
                    if (r.height() > 10) {
                        bool4S = ScrollHelper.swipeInterpolated(null, r.centerX(), r.bottom - 5, r.centerX(), r.top + 5, steps);
                        break;
                    } else {
                        ScrollHelper.lastError = "Node too small to swipe";
                        bool4S = null;
                        break;
                    }
                case 1:
                    if (r.height() > 10) {
                        bool4S = ScrollHelper.swipeInterpolated(null, r.centerX(), r.top + 5, r.centerX(), r.bottom - 5, steps);
                        break;
                    } else {
                        ScrollHelper.lastError = "Node too small to swipe";
                        bool4S = null;
                        break;
                    }
                case 2:
                    if (r.width() > 10) {
                        bool4S = ScrollHelper.swipeInterpolated(null, r.right - 5, r.centerY(), r.left + 5, r.centerY(), steps);
                        break;
                    } else {
                        ScrollHelper.lastError = "Node too small to swipe";
                        bool4S = null;
                        break;
                    }
                case 3:
                    if (r.width() > 10) {
                        bool4S = ScrollHelper.swipeInterpolated(null, r.left + 5, r.centerY(), r.right - 5, r.centerY(), steps);
                        break;
                    } else {
                        ScrollHelper.lastError = "Node too small to swipe";
                        bool4S = null;
                        break;
                    }
                default:
                    ScrollHelper.lastError = "Invalid direction";
                    bool4S = null;
                    break;
            }
            // A too-small node or a null swipe result fails with ScrollHelper.lastError.
            if (bool4S == null) {
                Action.lastError = ScrollHelper.lastError;
                return false;
            }
            Action.putKeyed(this.params, null, bool4S);
        } else if (name.equals("swipe")) {
            Action.assertArgCount(pCommand, 5);
            // swipe takes exactly five integers, start x, start y, end x, end y and steps, in the
            // order swipeAcross passes them.
            Action.putKeyed(this.params, null, ScrollHelper.swipeInterpolated(null, pCommand.getInteger(0), pCommand.getInteger(1), pCommand.getInteger(2), pCommand.getInteger(3), pCommand.getInteger(4)));
            return true;
        } else {
            // The remaining names take a target of pageUp, pageDown, top or bottom, mapped to 1 to
            // 4, and an optional page count that defaults to 1.
            Action.assertArgRange(pCommand, 1, 2);
            int level2 = -1;
            switch (pCommand.requireString(0)) {
                case "pageUp":
                    level2 = 1;
                    break;
                case "pageDown":
                    level2 = 2;
                    break;
                case "top":
                    level2 = 3;
                    break;
                case "bottom":
                    level2 = 4;
                    break;
            }
            if (level2 == -1) {
                Action.lastError = "Invalid direction";
                return false;
            }
            int steps2 = pCommand.getArgumentCount() == 2 ? pCommand.getInt(1) : 1;
            ScrollHelper.ensureInstance();
            // The scroll bounds are refreshed before any swipe, so the swipes use the current
            // screen layout.
            ScrollHelper.updateScrollBounds();
            ConfigKey key = ConfigKey.NAVIGATION_FL_PAGE_STEP;
            if (level2 == 3) {
                // "top" repeats swipeVertical(1, step) until a swipe reports false or
                // ScrollHelper.maxSwipes is reached, and both endings count as success. A null
                // result is a failure. No timeout extension is made on this path.
                int times = ScrollHelper.maxSwipes;
                int step = key.getValue();
                int i = 0;
                // Swipe until the list stops moving
                while (true) {
                    if (i < times) {
                        Boolean bool4S2 = ScrollHelper.swipeVertical(1, step);
                        if (bool4S2 == null) {
                            scrolled = null;
                            break;
                        } else if (!bool4S2.booleanValue()) {
                            scrolled = Boolean.TRUE;
                            break;
                        } else {
                            i++;
                        }
                    } else {
                        scrolled = Boolean.TRUE;
                        break;
                    }
                }
            } else if (level2 == 4) {
                // "bottom" works like "top" with direction 2, but inside a timeout bracket because
                // it may take many swipes.
                UiHelper.startTimeout();
                int times2 = ScrollHelper.maxSwipes;
                int step2 = key.getValue();
                int i2 = 0;
                while (true) {
                    if (i2 < times2) {
                        Boolean bool4S3 = ScrollHelper.swipeVertical(2, step2);
                        if (bool4S3 == null) {
                            scrolled = null;
                            break;
                        } else if (!bool4S3.booleanValue()) {
                            scrolled = Boolean.TRUE;
                            break;
                        } else {
                            i2++;
                        }
                    } else {
                        scrolled = Boolean.TRUE;
                        break;
                    }
                }
                UiHelper.stopTimeout();
            } else if (level2 == 2 || level2 == 1) {
                // The watchdog is started only for more than five pages, while stopTimeout runs
                // whenever the count is positive. The first failed performScrollAction ends with
                // false rather than an error.
                if (steps2 > 5) {
                    UiHelper.startTimeout();
                }
                if (steps2 > 0) {
                    int i3 = 0;
                    while (true) {
                        if (i3 < steps2) {
                            if (!ScrollHelper.performScrollAction(level2)) {
                                scrolled = Boolean.FALSE;
                                break;
                            }
                            i3++;
                        } else {
                            scrolled = Boolean.TRUE;
                            break;
                        }
                    }
                    UiHelper.stopTimeout();
                } else {
                    // A count of zero or less reports true without scrolling.
                    scrolled = Boolean.TRUE;
                }
            } else {
                ScrollHelper.lastError = "Invalid scroll type";
                UiHelper.stopTimeout();
                scrolled = Boolean.FALSE;
            }
            if (scrolled == null) {
                Action.lastError = ScrollHelper.lastError;
                return false;
            }
            Action.putKeyed(this.params, null, scrolled);
        }
        return true;
    }

    /**
     * Enters text into an editable node. The "input" setting, when present, takes priority over
     * the arguments and targets the first current node.
     */
    private final boolean inputText(CommandRequest request) {
        Command pCommand = (Command) request.payload;
        Action.assertArgRange(pCommand, 0, 2);
        String unescapeTokens = (String) Action.getSetting("input");
        UiNode pFirstNode = null;
        if (unescapeTokens == null && pCommand.getArgumentCount() == 0) {
            Action.lastError = "No input string found";
            return false;
        }
        if (unescapeTokens == null) {
            if (pCommand.getArgumentCount() == 2) {
                // With two arguments, the second selects the target through queryNodeFromArgs.
                pFirstNode = Action.queryNodeFromArgs(pCommand);
            }
            pCommand.checkIndex(0);
            // The first argument's raw text is passed through Command.unescapeTokens instead of
            // its evaluated value.
            unescapeTokens = Command.unescapeTokens(((ValueParser) pCommand.arguments.get(0)).text);
            Command.requireValue(unescapeTokens);
        }
        // The first current node is the target unless a query argument chose one.
        if (pFirstNode == null) {
            pFirstNode = Action.currentContext.getFirstNode();
        }
        // A target that is not editable fails before its text is changed.
        if (!pFirstNode.node.isEditable()) {
            Action.lastError = "The text field is not editable";
            return false;
        }
        InputActions sInputActions = new InputActions(pFirstNode);
        // A leading '+' appends to the current text instead of replacing it
        if (unescapeTokens.isEmpty() || unescapeTokens.charAt(0) != '+') {
            // Without a '+', the field is cleared first. For example, "de" clears the field and
            // then sets "de", while "+de" on a field holding "abc" sets "abcde". An empty string
            // only clears the field. The reply is the result of the final setText.
            sInputActions.setText("");
        } else {
            pFirstNode.refreshNode();
            String text = pFirstNode.getText();
            unescapeTokens = new StringBuilder(text != null ? text : "").append(unescapeTokens.substring(1)).toString();
        }
        Action.putKeyed(this.params, null, Boolean.valueOf(sInputActions.setText(unescapeTokens)));
        return true;
    }

    private final boolean checkShowOnScreen(CommandRequest request) {
        // The node from the query is scrolled fully into view. A null result fails with
        // ScrollUtils.lastError.
        Boolean scrollFullyVisible = ScrollUtils.scrollFullyVisible(Action.queryNode((Command) request.payload));
        if (scrollFullyVisible == null) {
            Action.lastError = ScrollUtils.lastError;
            return false;
        }
        Action.putKeyed(this.params, null, scrollFullyVisible);
        return true;
    }

    private final boolean sleepFor(CommandRequest request) {
        boolean z = false;
        Command pCommand = (Command) request.payload;
        Action.assertArgCount(pCommand, 1);
        int i = pCommand.getInt(0);
        // Milliseconds since UiHelper.timeoutThread, truncated to int. The remaining watchdog time
        // is taken as 4500 minus this value, floored at 0.
        int currentTimeMillis = (int) (System.currentTimeMillis() - UiHelper.timeoutThread);
        // Extend the watchdog when the sleep would outlast its remaining time
        if (i + 500 >= (4500 < currentTimeMillis ? 0 : 4500 - currentTimeMillis)) {
            // For example, 1000 ms elapsed leaves 3500 ms. A 3000 ms sleep then gives 3000+500 >=
            // 3500, so the watchdog is restarted, while a 2000 ms sleep runs without it.
            z = true;
            UiHelper.startTimeout();
        }
        SystemClock.sleep(i);
        if (z) {
            UiHelper.stopTimeout();
        }
        Action.putTrue(this.params);
        return true;
    }

    private final boolean sortNodes(CommandRequest request) {
        Command pCommand = (Command) request.payload;
        Action.assertArgCount(pCommand, 1);
        String type = pCommand.requireString(0);
        DeviceHelper deviceHelper = Selector2.sAccessHelper;
        // The type is upper-cased, so "yx" and "all" are accepted. X, Y, and YX or ALL choose the
        // three sorts.
        String upperType = type.toUpperCase();
        int sortType;
        switch (upperType) {
            case "X":
                sortType = 2;
                break;
            case "Y":
                sortType = 3;
                break;
            case "YX":
            case "ALL":
                sortType = 1;
                break;
            default:
                // Selector2.sLastError receives "Invalid type", but the command reports "Invalid
                // sort type".
                Selector2.sLastError = "Invalid type";
                sortType = -1;
                break;
        }
        if (sortType == -1) {
            Action.lastError = "Invalid sort type";
            return false;
        }
        if (sortType == 1) {
            // The sort works in place on the list returned by getNodes, so the shared selection is
            // reordered without setNodes.
            Selector2.sortByYX(Action.currentContext.getNodes());
        } else if (sortType == 2) {
            Selector2.sortByX(Action.currentContext.getNodes());
        } else if (sortType == 3) {
            Selector2.sortByY(Action.currentContext.getNodes());
        }
        Action.putTrue(this.params);
        return true;
    }

    private final boolean handleSystemCommand(CommandRequest request) {
        Command pCommand = (Command) request.payload;
        Action.assertArgCount(pCommand, 0);
        String name = ((Command) request.payload).name;
        // Names starting with "sys" and ending with "Start" set up DeviceHelper, MainThread and
        // the accessibility event handler. Names ending with "Stop" call
        // ElementFinder.releaseResources, and any other "sys" name fails.
        if (name.startsWith("sys")) {
            if (name.endsWith("Start")) {
                boolean z = ElementFinder.traceEnabled;
                DeviceHelper.getInstance();
                MainThread.start();
                AccessibilityEventHandler.getInstance().turnOn2();
            } else if (name.endsWith("Stop")) {
                ElementFinder.releaseResources();
            } else {
                Action.lastError = "Invalid command";
                return false;
            }
            Action.putTrue(this.params);
        } else if (name.equals("getBatteryLevel")) {
            // getBatteryLevel returns the integer from BatteryManager.getIntProperty on the target
            // context's service.
            int intProperty = ((BatteryManager) DeviceHelper.getTargetContext2().getSystemService("batterymanager")).getIntProperty(4);
            Action.putKeyed(this.params, null, Integer.valueOf(intProperty));
        } else if (name.equals("test:getAllCommands")) {
            // test:getAllCommands returns the registered command names from Action.actions, sorted
            // alphabetically. Other names in this family return true with nothing stored.
            ArrayList arrayList = new ArrayList(Action.actions.keySet());
            Collections.sort(arrayList);
            JSONArray pArray = new JSONArray(arrayList);
            Action.putRetval(this.params, pArray);
        }
        return true;
    }

    private final boolean listProcesses(CommandRequest request) {
        // A name containing "list" returns the first running app process whose name contains a
        // fixed prefix string, under "packageName". Any other name makes the socket server leave
        // its loop and stores true.
        if (((Command) request.payload).name.contains("list")) {
            DeviceHelper.getInstance();
            ActivityManager activityManager = (ActivityManager) DeviceHelper.getTargetContext2().getSystemService("activity");
            String str = null;
            Iterator<ActivityManager.RunningAppProcessInfo> it = activityManager.getRunningAppProcesses().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ActivityManager.RunningAppProcessInfo next = it.next();
                if (next.processName.contains("com.lornevan")) {
                    str = next.processName;
                    break;
                }
            }
            if (str == null) {
                Action.lastError = "Cannot find package";
                return false;
            }
            Action.putValue(this.params, "packageName", str);
        } else {
            SocketServer.getSocketServer().exitLoop();
            Action.putTrue(this.params);
        }
        return true;
    }

    private final boolean waitForAccessibilityEvent(CommandRequest request) {
        Command pCommand = (Command) request.payload;
        // The node comes from queryNodeOptional. The first argument chooses "gone" or "changed".
        UiNode pNode = Action.queryNodeOptional(pCommand, 1, 3);
        int at = pCommand.getArgumentCount();
        String requireString = pCommand.requireString(0);
        int timeoutIndex;
        WaitCondition condition;
        if (requireString.equals("gone")) {
            // "gone" waits with a NodeFilter built with 1 and reads the optional timeout from
            // argument 1.
            condition = new NodeFilter(1);
            timeoutIndex = 1;
        } else if (requireString.equals("changed")) {
            String requireString2 = pCommand.requireString(1);
            String defaultLabel = AppFinder.defaultLabel;
            timeoutIndex = 2;
            int attribute;
            // "changed" names the watched attribute by word or letter, and the timeout then moves
            // to argument 2. For example, "text" or "T" gives 4 and "resource" or "R" gives 2.
            switch (requireString2) {
                case "description":
                case "D":
                    attribute = 5;
                    break;
                case "resource":
                case "R":
                    attribute = 2;
                    break;
                case "className":
                case "C":
                    attribute = 3;
                    break;
                case "T":
                case "text":
                    attribute = 4;
                    break;
                default:
                    attribute = -1;
                    break;
            }
            if (attribute == -1) {
                Action.lastError = "Invalid type";
                return false;
            }
            ConditionMatcher matcher = new ConditionMatcher(1);
            condition = matcher;
            AccessibilityNodeInfo node = pNode.node;
            matcher.node = node;
            // Remember the current value so that a change can be detected
            CharSequence text;
            if (attribute == 2) {
                text = node.getViewIdResourceName();
            } else if (attribute == 3) {
                text = node.getClassName();
            } else if (attribute == 5) {
                text = node.getContentDescription();
            } else {
                text = node.getText();
            }
            matcher.attribute = attribute;
            // A null value is recorded as an empty string, so expectedText is never null.
            if (text == null) {
                matcher.expectedText = "";
            } else {
                matcher.expectedText = text.toString();
            }
        } else {
            Action.lastError = "Invalid option";
            return false;
        }
        // The wait targets this node through an ID query built from its hex id, with a default
        // timeout of 5000. The result of waitForCondition is not read, and the command reports
        // true once it returns.
        String query = "ID:" + pNode.getHexId();
        int timeout = timeoutIndex < at ? pCommand.getInt(timeoutIndex) : 5000;
        AppFinder.waitForCondition(AppFinder.parseQuery(query), timeout, condition);
        Action.putTrue(this.params);
        return true;
    }

    private final boolean countNodes(CommandRequest request) {
        int integer;
        Command pCommand = (Command) request.payload;
        // The argument count is read before assertArgRange, which limits it to 0 to 2.
        int at = pCommand.getArgumentCount();
        Action.assertArgRange(pCommand, 0, 2);
        UiNode pFirstNode = Action.currentContext.getFirstNode();
        if (at == 1) {
            // With one argument, an argument of type 2 is an integer level applied to the first
            // current node. An argument of type 1 is a query with level 1, and any other type
            // fails with "Invalid format".
            if (pCommand.getType(0) == 2) {
                integer = pCommand.getInteger(0);
            } else {
                if (pCommand.getType(0) == 1) {
                    pFirstNode = Action.queryNode(pCommand);
                } else {
                    Action.lastError = "Invalid format";
                    return false;
                }
                integer = 1;
            }
        } else if (at == 2) {
            // With two arguments, a second argument of type 2 is the level and is removed, so
            // queryNode sees only the query. Otherwise the level is 1 and both arguments go to
            // queryNode.
            if (pCommand.getType(1) == 2) {
                integer = pCommand.getInteger(1);
                pCommand.removeArgument(1);
            } else {
                integer = 1;
            }
            pFirstNode = Action.queryNode(pCommand);
        } else {
            integer = 1;
        }
        // A null result from getViewGroupNodes fails with Selector2.sLastError. Otherwise the
        // groups replace the selection and their number is stored under "count".
        ArrayList findParentGroup = Selector2.getViewGroupNodes(pFirstNode, integer);
        if (findParentGroup == null) {
            Action.lastError = Selector2.sLastError;
            return false;
        }
        Action.setNodes(findParentGroup);
        Action.putValue(this.params, "count", Integer.valueOf(findParentGroup.size()));
        return true;
    }

    /**
     * The timeout defaults to 3000 and must not exceed 20000. For example, 5000 first requests a
     * 6000 ms watchdog, while 3000 or less makes no request.
     */
    private final boolean waitForWindowUpdate2(CommandRequest request) {
        Command pCommand = (Command) request.payload;
        Action.assertArgRange(pCommand, 0, 1);
        int timeout;
        if (pCommand.getArgumentCount() == 1) {
            timeout = pCommand.getInt(0);
        } else {
            timeout = 3000;
        }
        if (timeout > 20000) {
            Action.lastError = "Timeout too long (max 20 seconds)";
            return false;
        }
        // Long waits need the watchdog extended first
        if (timeout > 3000 && !UiHelper.requestTimeout(timeout + 1000, false)) {
            Action.lastError = UiHelper.lastError;
            return false;
        }
        boolean updated = DeviceHelper.getUiDevice().waitForWindowUpdate(null, timeout);
        // The result is stored under the explicit key "retval".
        Action.putKeyed(this.params, "retval", updated);
        return true;
    }

    /**
     * b is the right operand and a the left, because callers write operands.pop() twice and Java
     * evaluates arguments left to right. With the stack holding 8 then 3 and '-', b=3 and a=8,
     * giving 5. A zero divisor for / or % throws a RuntimeException that leaves execute. % keeps
     * the sign of a, so -7 % 3 is -1. Any other character returns 0.
     */
    public static double applyOperator(char op, double b, double a) {
        if (op == '+') {
            return a + b;
        }
        if (op == '-') {
            return a - b;
        }
        if (op == '*') {
            return a * b;
        }
        if (op == '/') {
            if (b != 0.0d) {
                return a / b;
            }
            throw new RuntimeException("Cannot divide by zero");
        } else if (op == '%') {
            if (b != 0.0d) {
                return a % b;
            }
            throw new RuntimeException("Cannot mod by zero");
        } else {
            return 0.0d;
        }
    }

    /**
     * Only the three listed names return values; any other name returns null. getHintText calls
     * UiNode.requireHintTextApi before reading and filters the hint through UiNode.filterText.
     */
    public static String getNodeProperty(UiNode uiNode, String str) {
        switch (str) {
            case "getDescription":
                return uiNode.getDescription();
            case "getHintText":
                UiNode.requireHintTextApi();
                return UiNode.filterText(uiNode.node.getHintText());
            case "getText":
                return uiNode.getText();
            default:
                return null;
        }
    }

    /**
     * Writes the node's filtered plain text under the null key, and an HTML rendering under "html"
     * only when the raw text is styled and the HTML is non-empty.
     */
    public static void putNodeText(JSONObject jSONObject, UiNode uiNode) {
        CharSequence text = uiNode.node.getText();
        String filterText = UiNode.filterText(text);
        String html;
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            // Edits happen on a SpannableString copy, so the node's own text object is not
            // modified.
            SpannableString copy = new SpannableString(spanned);
            for (TypefaceSpan span : copy.getSpans(0, copy.length(), TypefaceSpan.class)) {
                String family = null;
                try {
                    // An exception from getFamily is treated the same as a missing family.
                    family = span.getFamily();
                } catch (Throwable th) {
                }
                // Spans without a family are exported as monospace
                if (family == null) {
                    // The replacement span keeps the original start, end and flags, so only the
                    // family changes.
                    int spanStart = copy.getSpanStart(span);
                    int spanEnd = copy.getSpanEnd(span);
                    int spanFlags = copy.getSpanFlags(span);
                    copy.removeSpan(span);
                    copy.setSpan(new TypefaceSpan("monospace"), spanStart, spanEnd, spanFlags);
                }
            }
            if (Build.VERSION.SDK_INT >= 24) {
                // From API 24, TO_HTML_PARAGRAPH_LINES_CONSECUTIVE is used. Below that, the
                // one-argument toHtml is used.
                html = Html.toHtml(copy, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
            } else {
                html = Html.toHtml(copy);
            }
            if (html != null) {
                // When bullet spans are present, the HTML comes from AccessibilityUtils.toHtml on
                // the original spanned text, so the monospace replacement above does not reach
                // that output.
                if (spanned.getSpans(0, spanned.length(), BulletSpan.class).length > 0) {
                    html = AccessibilityUtils.toHtml(spanned);
                }
                // Each paragraph tag with a dir attribute gains a pre-wrap style. For example, <p
                // dir="ltr"> becomes <p dir="ltr" style="white-space:pre-wrap;">.
                html = html.replaceAll("<p (dir=\"[^\"]+\")>", "<p $1 style=\"white-space:pre-wrap;\">");
                if (html.isEmpty()) {
                    html = null;
                }
            }
        } else {
            html = null;
        }
        String[] texts = {filterText, html};
        Object obj2 = texts[0];
        if (obj2 == null) {
            obj2 = JSONObject.NULL;
        }
        // A null plain text is written as JSONObject.NULL, so the key is always present even when
        // "html" is not.
        Action.putKeyed(jSONObject, null, obj2);
        String str = texts[1];
        if (str != null) {
            Action.putKeyed(jSONObject, "html", str);
        }
    }
}
