/*
 * Parses command text into a name plus typed arguments, and reads those arguments back in typed
 * form. parseMulti splits a script into single command strings; parseCommand splits one
 * "name(args)" string on top-level commas; parseArgument classifies each piece by trying regex
 * patterns in a fixed order and stores a ValueParser with a type code. The static flags legacyMode
 * and enhancedParsing are updated by settings listeners and pick the splitter and whether JSON
 * objects and arrays are recognized. Failures return null and record a message in the static
 * lastError, which the require helpers turn into a CommandException.
 */
package app.apps;

import app.accessibility2.ConfigApplier;

import app.accessibility2.Settings2;

import com.android.billingclient.api.u_2;

import errors.CommandException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scroll.Action;

import scroll.ConditionExpression;

/**
 * A parsed command: a name and its list of arguments (ValueParser instances).
 *
 * Argument types: 1 quoted string, 2 integer, 3 decimal, 4 boolean, 5 function,
 * 6 null, 7 hex, 8 JSON object, 9 JSON array, 10 unquoted string.
 */
public final class Command {

    /**
     * Static and shared by every call and instance, and overwritten by each failure, so it must be
     * read right after the null result and before any other parsing call.
     */
    public static String lastError = "";

    /**
     * Follows the "parser:jsonSupport" setting. When false, parseMulti uses parseCommands; when
     * true, it uses split or splitEnhanced.
     */
    public static boolean legacyMode;
    /**
     * Follows the "parser:enhancedParser" setting. It selects splitEnhanced, which also tracks
     * braces and brackets, and it turns on the object and array patterns in parseArgument.
     */
    public static boolean enhancedParsing;

    /**
     * The single-quote alternative is anchored only at the start, so "'a' + 'b'" matches its "'a'"
     * prefix and parseArgument then decides from the remainder. The double-quote alternative must
     * span the whole text. A backslash skips over the next character inside either form.
     */
    public static final Pattern quotedPattern = Pattern.compile("^'([^'\\\\]|\\\\.)*'|^\"([^\"\\\\]|\\\\.)*\"$");
    public static final Pattern integerPattern = Pattern.compile("^-?\\d+$");
    /**
     * Accepts only a lowercase "0x" and lowercase digits, so "0xFF" fails here and ends up as an
     * unquoted string.
     */
    public static final Pattern hexPattern = Pattern.compile("^0x([0-9a-f]+)$");
    /**
     * Needs digits on both sides of the dot: "1.5" matches, while ".5", "1." and "1e5" fall
     * through to the unquoted-string case.
     */
    public static final Pattern decimalPattern = Pattern.compile("^-?\\d+\\.\\d+$");
    public static final Pattern booleanPattern = Pattern.compile("^true$|^false$");
    /**
     * The parentheses may not contain ')', so "f(g(1))" matches as "f(g(1)" plus ")" in group 2.
     * "max(1) + 3" matches with " + 3" in group 2.
     */
    public static final Pattern functionPattern = Pattern.compile("^(\\w+\\([^)]*\\))(.*)$");
    public static final Pattern nullPattern = Pattern.compile("^null$");
    /**
     * Checks only the outer brace shape of the text, not whether the content is valid JSON.
     */
    public static final Pattern objectPattern = Pattern.compile("^\\{(?:[^{}]*|\\{.*\\})*\\}$");
    public static final Pattern arrayPattern = Pattern.compile("^\\[(?:[^\\[\\]]*|\\[.*?\\])*\\]$");
    /**
     * The '.' does not match a line terminator, so an argument with a newline inside, such as
     * "a\nb", fails here and gives "Unrecognized format".
     */
    public static final Pattern anyPattern = Pattern.compile("^.+$");

    /**
     * Used by substituteArguments to hide "%%" while "%N" markers are replaced.
     */
    public static final String PLACEHOLDER = "{{PH}}";
    /**
     * These tokens are written by escapeChar for backslash-escaped quotes, commas and semicolons,
     * so the splitters ignore those characters. unescapeTokens turns them back into the
     * characters.
     */
    public static final String SINGLE_QUOTE_TOKEN = "{{SQ}}";
    public static final String DOUBLE_QUOTE_TOKEN = "{{DQ}}";
    public static final String COMMA_TOKEN = "{{CM}}";
    public static final String SEMICOLON_TOKEN = "{{SC}}";

    public String name;             // command name
    /**
     * Stays null for a command written without parentheses or with empty ones; getArgumentCount
     * treats null as zero.
     */
    public ArrayList arguments;     // ArrayList<ValueParser>

    static {
        // Listen to setting changes
        ConfigApplier applier = new ConfigApplier() {
            @Override
            public void apply(String key, Object value) {
                // The value is cast to boolean, so a value that is not a Boolean throws
                // ClassCastException, and null throws NullPointerException on unboxing.
                if ("parser:enhancedParser".equals(key)) {
                    enhancedParsing = (boolean) value;
                } else if ("parser:jsonSupport".equals(key)) {
                    legacyMode = (boolean) value;
                }
            }
        };
        // One listener serves both keys and tells them apart by the key it receives.
        Settings2.registerListener("parser:enhancedParser", applier);
        Settings2.registerListener("parser:jsonSupport", applier);
    }

    public static String getLastError() {
        return lastError;
    }


    /**
     * Split commands given as a string or a JSONArray of strings.
     *
     * @param cmd string or JSONArray
     * @return null if error (check getLastError() for detail)
     */
    public static JSONArray parseMulti(Object cmd){
        // In non-legacy mode a JSONArray is returned unchanged, and a string goes to
        // parseCommands, which keeps quotes, backslashes and surrounding spaces in each piece.
        if (!legacyMode) {
            if (cmd instanceof JSONArray) {
                return (JSONArray) cmd; // No type validation
            }
            if (cmd instanceof String) {
                return parseCommands((String) cmd);
            }
            lastError = "Unknown type, specify commands in string or array of strings";
            return null;
        }

        JSONArray parsedArr;

        if (!(cmd instanceof String || cmd instanceof JSONArray)) {
            lastError = "Unknown type, specify commands in string or array of strings";
            return null;
        }

        if (cmd instanceof JSONArray){
            parsedArr = (JSONArray) cmd;
            // Runs each element through the splitter with '\0' as the delimiter. This trims the
            // element, turns escapes into tokens and checks that quotes and brackets balance. Only
            // the first piece is kept, and the caller's array is modified in place.
            for (int i = 0; i < parsedArr.length(); ++i){
                String s = parsedArr.optString(i);
                // A blank element gives an empty list. optString(0) on the empty array then
                // returns "", so the element is stored as "".
                ArrayList arr = enhancedParsing ? splitEnhanced(s, '\0') : split(s, '\0');
                // An unbalanced element stops the whole call with null, and lastError is already
                // set by the splitter.
                JSONArray splitArr = arr == null ?  null : new JSONArray(arr);
                if (splitArr == null)
                    return null;
                String noUnwrapped = splitArr.optString(0);
                if (!s.equals(noUnwrapped)){
                    try {
                        // The JSONException from put is ignored, which leaves the element
                        // unchanged.
                        parsedArr.put(i, noUnwrapped);
                    } catch (JSONException ex) {}
                }
            }
            return parsedArr;
        }
        String parsedCmd = (String) cmd;
        // Splits on ';' outside quotes and brackets. Unlike parseCommands, it trims the text,
        // drops a trailing empty piece and turns escapes into tokens.
        ArrayList arr = enhancedParsing ? splitEnhanced(parsedCmd, ';') : split(parsedCmd, ';');
        if (arr == null)
            return null;
        return new JSONArray(arr);
    }

    /**
     * Parse a single command of the form "name" or "name(arg, arg, ...)".
     *
     * @return null if error (check getLastError() for detail)
     */
    public static Command parseCommand(String cmd){
        // Starts with a null name and null arguments, so "name" and "name()" both end with zero
        // arguments.
        Command ret = new Command(null);

        // The first '(' ends the name and the last ')' ends the parameters, so nested calls stay
        // inside. "move(1, f(2))" gives name "move" and parameters "1, f(2)". Text after the last
        // ')' is dropped.
        int pos = cmd.indexOf('(');
        if (pos == -1){
            ret.name = cmd.trim();
            if (ret.name.length() == 0){
                lastError = "Empty command";
                return null;
            }
            return ret;
        }
        ret.name = cmd.substring(0, pos).trim();
        if (ret.name.length() == 0){
            lastError = "Empty command";
            return null;
        }
        String cmdName = ret.name; // for error message only

        int endPos = cmd.lastIndexOf(')');
        if (endPos == -1){
            lastError = cmdName + ": Cannot locate right parenthesis";
            return null;
        }
        // Catches input such as "a)b(c", where the last ')' comes before the first '('.
        if (endPos < pos){
            lastError = cmdName + ": Invalid format";
            return null;
        }

        String cmdParam = cmd.substring(pos+1, endPos).trim();
        if (cmdParam.length() == 0) {
            return ret;
        }

        // Splits on commas outside quotes and parentheses (and braces and brackets in enhanced
        // mode). The pieces are not trimmed here, because parseArgument trims each one.
        ArrayList arr = enhancedParsing ? splitEnhanced(cmdParam, ',') : split(cmdParam, ',');
        if (arr == null){
            return null;
        }

        ArrayList<ValueParser> argArr = new ArrayList<>();
        // A single argument that cannot be parsed rejects the whole command, leaving lastError
        // from parseArgument.
        for (Object o : arr) {
            ValueParser vp = parseArgument((String) o);
            if (vp == null){
                return null;
            }
            argArr.add(vp);
        }
        ret.arguments = argArr;

        return ret;
    }

    // parse and return ValueParser instance
    // else return NULL if format error
    public static ValueParser parseArgument(String arg) {

        // Trimming here is why splitter pieces such as " 'a,b'" still match the anchored patterns.
        arg = arg.trim();

        // empty, fail
        if (arg.length() == 0) {
            lastError = "Empty string";
            return null;
        }

        // quoted
        ValueParser ret = new ValueParser();
        ret.value = null;
        Matcher matcher = quotedPattern.matcher(arg);
        // A fully quoted text is converted with its type code 1. With "'a' + 'b'" the remainder "+
        // 'b'" is not empty, so the whole text goes to convert through the one-argument u_2
        // constructor.
        if (matcher.find()){
            String str = arg.substring(matcher.group(0).length()).trim();
            if (str.isEmpty())
                return ret.convert(new u_2(matcher, 1)); // Complete match
            else
                return ret.convert(new u_2(arg)); // Partially quoted, keep as a whole
        }
        // integer
        matcher = integerPattern.matcher(arg);
        if (matcher.find()) {
            return ret.convert(new u_2(matcher, 2));
        }
        // boolean
        matcher = booleanPattern.matcher(arg);
        if (matcher.find()) {
            return ret.convert(new u_2(matcher, 4));
        }
        // decimal
        matcher = decimalPattern.matcher(arg);
        if (matcher.find()) {
            return ret.convert(new u_2(matcher, 3));
        }
        // function
        matcher = functionPattern.matcher(arg) ;
        if (matcher.find()) {
            return ret.convert(new u_2(matcher, 5));
        }
        // null
        matcher = nullPattern.matcher(arg);
        if (matcher.find()) {
            return ret.convert(new u_2(matcher, 6));
        }
        // hex
        matcher = hexPattern.matcher(arg);
        if (matcher.find()) {
            return ret.convert(new u_2(matcher, 7));
        }

        // Without enhanced parsing, "{...}" and "[...]" are not recognized here and fall to the
        // unquoted-string type 10.
        if (enhancedParsing) {
            // object
            matcher = objectPattern.matcher(arg);
            if (matcher.find()) {
                return ret.convert(new u_2(matcher, 8));
            }
            // array
            matcher = arrayPattern.matcher(arg);
            if (matcher.find()) {
                return ret.convert(new u_2(matcher, 9));
            }
        }

        // Default, string without quote
        matcher = anyPattern.matcher(arg);
        if (matcher.find()) {
            return ret.convert(new u_2(matcher, 10));
        }

        lastError = "Unrecognized format";
        return null;
    }


    /**
     * Called for the character right after a backslash. Quotes and delimiters become tokens, so
     * they neither toggle quote state nor split. Any other character keeps its backslash, so "\n"
     * stays the two characters backslash and n.
     */
    public static String escapeChar(char ch) {
        switch (ch) {
            case '\'': return SINGLE_QUOTE_TOKEN;
            case '\"': return DOUBLE_QUOTE_TOKEN;
            case ';': return SEMICOLON_TOKEN;
            case ',': return COMMA_TOKEN;
            default: return "\\" + ch;
        }
    }

    /**
     * Skips the four replacements when no "{{" is present. Only the four tokens are reversed, and
     * backslash sequences kept by escapeChar are left as they are.
     */
    public static String unescapeTokens(String text) {
        return !text.contains("{{") ? text : text.replace(SINGLE_QUOTE_TOKEN, "'")
                .replace(DOUBLE_QUOTE_TOKEN, "\"")
                .replace(COMMA_TOKEN, ",")
                .replace(SEMICOLON_TOKEN, ";");
    }

    /**
     * Returns an empty list for blank text and null with lastError for unbalanced quotes or
     * brackets. Quote characters stay in the pieces and pieces are not trimmed. For example, "1,
     * 'a,b', [2,3]" split on ',' gives "1", " 'a,b'" and " [2,3]".
     */
    public static ArrayList splitEnhanced(String text, char delim) {
        text = text.trim();
        if (text.length() == 0) {
            return new ArrayList<>();
        }
        ArrayList<String> args = new ArrayList<>();

        // 状态标记
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        int parenthesesLevel = 0;
        int braceLevel = 0;    // 大括号的嵌套层级
        int bracketLevel = 0;  // 中括号的嵌套层级
        StringBuilder currentArg = new StringBuilder();
        boolean escaped = false;  // 当前字符是否被转义

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);

            // 处理转义字符
            if (c == '\\' && !escaped) {
                escaped = true;
                continue;
            }

            // 如果前一个字符是转义字符
            if (escaped) {
                // 将转义后的字符添加到当前参数
                currentArg.append(escapeChar(c));
                escaped = false;  // 重置转义标记
                continue;
            }

            // 处理单引号
            if (c == '\'' && !inDoubleQuote) {
                inSingleQuote = !inSingleQuote;  // 切换单引号状态
            }
            // 处理双引号
            else if (c == '\"') {
                inDoubleQuote = !inDoubleQuote;  // 切换双引号状态
            }
            // 检查括号和分隔符
            else if (!inSingleQuote && !inDoubleQuote) {
                if (c == '(') {
                    parenthesesLevel++;
                } else if (c == ')') {
                    parenthesesLevel--;
                } else if (c == '{') {
                    braceLevel++;
                } else if (c == '}') {
                    braceLevel--;
                } else if (c == '[') {
                    bracketLevel++;
                } else if (c == ']') {
                    bracketLevel--;
                }

                // 遇到分隔符，且不在引号、括号、大括号、中括号内，将当前参数添加到参数列表中
                else if (c == delim && parenthesesLevel == 0 && braceLevel == 0 && bracketLevel == 0) {
                    args.add(currentArg.toString());
                    currentArg = new StringBuilder();  // 开始新的参数
                    continue;
                }
            }

            // 非分隔符或在引号、括号、大括号或中括号内部时，将字符加入当前参数
            currentArg.append(c);
        }

        // 检查未闭合的引号
        if (inSingleQuote){
            lastError = "Unclosed single quote";
            return null;
        }
        if (inDoubleQuote){
            lastError = "Unclosed double quote";
            return null;
        }

        // Brackets, braces and parentheses are checked in that order, so the message names the
        // first kind whose final count is not zero.
        if (bracketLevel != 0){
            lastError = "Unmatched left/right brackets";
            return null;
        }
        if (braceLevel != 0){
            lastError = "Unmatched left/right braces";
            return null;
        }
        if (parenthesesLevel != 0){
            lastError = "Unmatched left/right parenthesis";
            return null;
        }

        // 将最后一个参数添加到列表中
        if (currentArg.length() > 0) {
            args.add(currentArg.toString());
        }
        return args;
    }

    /**
     * Same as splitEnhanced except that only parentheses are tracked. Braces and brackets are
     * plain characters here, so "[1,2]" split on ',' gives "[1" and "2]".
     */
    public static ArrayList split(String text, char delim){
        text = text.trim();
        if (text.length() == 0) {
            return new ArrayList<>();
        }
        ArrayList<String> args = new ArrayList<>();

        boolean in_single_quote = false;
        boolean in_double_quote = false;
        int parentheses_level = 0;
        StringBuilder current_arg = new StringBuilder();
        boolean escaped = false;  // 当前字符是否被转义

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);

            // 处理转义字符
            if (c == '\\' && !escaped) {
                escaped = true;
                continue;
            }

            // 如果前一个字符是转义字符
            if (escaped) {
                // 将转义后的字符添加到当前参数
                current_arg.append(escapeChar(c));
                escaped = false;  // 重置转义标记
                continue;
            }

            // 检查单引号
            if (c == '\'' && !in_double_quote) {
                in_single_quote = !in_single_quote;  // 切换单引号状态
            }
            // 检查双引号
            else if (c == '\"') {
                in_double_quote = !in_double_quote;  // 切换双引号状态
            }
            // 检查括号
            else if (!in_single_quote && !in_double_quote) {
                if (c == '(') {
                    parentheses_level += 1;
                } else if (c == ')') {
                    parentheses_level -= 1;
                } else if (c == delim && parentheses_level == 0) {
                    // 遇到分隔符且不在引号内或括号内
                    args.add(current_arg.toString());
                    current_arg = new StringBuilder();  // 开始新的参数
                    continue;
                }
            }

            // 非分隔符或在引号或括号内的字符
            current_arg.append(c);
        }

        // 检查未闭合的引号或括号
        if (in_single_quote){
            lastError = "Unclosed single quote";
            return null;
        }
        if (in_double_quote){
            lastError = "Unclosed double quote";
            return null;
        }
        if (parentheses_level != 0){
            lastError = "Unmatched left/right parenthesis";
            return null;
        }

        // 将最后一个参数添加到列表中
        if (current_arg.length() > 0) {
            args.add(current_arg.toString());
        }

        return args;
    }


    /**
     * Create a command; if other is given, the new command holds other's first argument
     * (or null if other has none).
     */
    public Command(Command other){
        ValueParser argument = null;
        arguments = null;

        // Defense
        if (other == null || getArgumentCount() < 0)
            return;
        if ( other.getArgumentCount() > 0)
            argument = (ValueParser) other.arguments.get(0);
        if (arguments == null)
            arguments = new ArrayList<ValueParser>();
        arguments.add(argument);
    }


    /**
     * Format the command as name(arg1 arg2 ...), with quoted string arguments in single quotes.
     */
    public final String format(){
        StringBuilder ret = new StringBuilder();
        if (name != null)
            ret.append(name);
        else
            ret.append("null");
        ret.append("(");

        for (int i = 0; i < getArgumentCount(); ++i) {
            String text = ((ValueParser) arguments.get(i)).text;
            if (((ValueParser) arguments.get(i)).type == 1) {
                text = "'" + text + "'";
            }
            ret.append(text);
            if (i + 1 != getArgumentCount())
                ret.append(" ");
        }
        ret.append(")");
        return ret.toString();
    }


    /**
     * Number of arguments, 0 if there are none.
     */
    public final int getArgumentCount(){
        // Treats a missing list as empty, which is why the getters can call this before arguments
        // is ever set.
        if (arguments == null)
            return 0;
        return arguments.size();
    }


    /**
     * Only the upper bound is checked here; a negative index reaches ArrayList.get, which throws
     * IndexOutOfBoundsException itself.
     */
    public final void checkIndex(int i){
        if (i >= this.getArgumentCount()) {
            throw new IndexOutOfBoundsException("Index out of bound in CommandArguments");
        }
    }


    @Override
    public final Command clone() {
        Command copy = new Command(null);
        copy.name = name;
        if (arguments == null) {
            copy.arguments = null;
            return copy;
        }
        copy.arguments = new ArrayList<>();
        for (Object o : arguments) {
            ValueParser vp = (ValueParser) o;
            ValueParser vpCopy = new ValueParser();
            vpCopy.value = null;
            vpCopy.text = vp.text;
            vpCopy.type = vp.type;
            vpCopy.value = vp.value;
            copy.arguments.add(vpCopy);
        }
        return copy;
    }


    /**
     * Return arguments by their initial text
     *
     * @return if no argument, return empty array,
     *    e.g. [ '1', 'true', '{ "value": 1 }' ]
     */
    public final ArrayList getArgumentValues(){
        // Returns the stored text of each argument without unescaping tokens or evaluating
        // functions.
        ArrayList ret = new ArrayList();
        for (int i = 0; i < getArgumentCount(); ++i) {
            ret.add(((ValueParser) arguments.get(i)).text);
        }
        return ret;
    }


    /**
     * Return boolean argument value
     *
     * @return validation required, null for failure
     */
    public final Boolean getBoolean(int index){
        // An out-of-range index throws; a type other than 4 returns null with lastError set.
        checkIndex(index);

        ValueParser vp = (ValueParser) arguments.get(index);
        if (vp.type != 4) {
            lastError = "Wrong format, expect boolean value";
            return null;
        }
        return Boolean.valueOf(vp.text.equals("true"));
    }
    /**
     * Unlike getBoolean, this throws a CommandException carrying lastError instead of returning
     * null.
     */
    public final boolean getBooleanValue(int index) {
        Boolean value = getBoolean(index);
        requireValue(value);
        return value;
    }


    /**
     * Return function argument value
     */
    public final ConditionExpression getFunction(int index){
        // A type 5 argument returns the expression parsed with it. Any other type is wrapped as an
        // echo call and parsed again.
        checkIndex(index);

        ValueParser vp = (ValueParser) arguments.get(index);
        if (vp.type == 5){
            return (ConditionExpression) vp.value;
        }

        // A type 10 unquoted string gives null from getValue, which is not a String and not type
        // 1, so it becomes "echo(null)". The same happens for type 6, because JSONObject.NULL
        // prints as "null". An integer 5 gives "echo(5)".
        Object value = getValue(index);
        String function;
        // For JSONArray, JSONObject, or other types, convert to echo() call
        if (getType(index) != 1 && !(value instanceof String))
            function = "echo(" + value + ")";
        else {
            // Only strings reach here. A failed conversion copies Action.lastError into lastError.
            function = ConditionExpression.toEchoCall((String) value);
            if (function == null) {
                lastError = Action.lastError;
                return null;
            }
        }
        return ConditionExpression.tryParse(function);
    }


    /**
     * Convenient API, parse Integer or Double type
     *
     * @code
     *      Double d = cmd.getDouble(0);
     *      if (d == null)
     *      return false;
     *      else
     *      ...
     * @endcode
     *
     * @return null if parse failed
     */
    public final Double getDouble(int index) {
        checkIndex(index);

        ValueParser vp = (ValueParser) arguments.get(index);
        switch (vp.type) {
            case 3: // decimal
                // Text matching decimalPattern always parses, so this case never gives null.
                return Double.parseDouble(vp.text);

            case 2: // integer
                // This goes through getInteger, so an integer beyond the int range gives null
                // here too.
                Integer i = getInteger(index);
                return i == null ? null : Double.valueOf(i.intValue());

            default:
                lastError = "Wrong format, expect double or integer";
                return null;
        }
    }


    /**
     * Same conversions as getDouble but narrowed to float, and a failure throws CommandException
     * instead of returning null. For example, an integer argument "3000000000" fails in getInteger
     * and throws "Integer out of range".
     */
    public final float getFloat(int index) {
        Float ret;

        checkIndex(index);
        ValueParser vp = (ValueParser) arguments.get(index);
        switch (vp.type) {
            case 3: // decimal
                ret = Float.parseFloat(vp.text);
                break;

            case 2: // integer
                Integer i = getInteger(index);
                ret = i == null ? null : Float.valueOf(i.intValue());
                break;

            default:
                ret = null;
                lastError = "Wrong format, expect float or integer";
        }
        requireValue(ret);
        return ret.floatValue();
    }


    public final Integer getInteger(int index) {
        checkIndex(index);

        ValueParser vp = (ValueParser) arguments.get(index);
        if (vp.type != 2) {
            lastError = "Wrong format, expect integer";
            return null;
        }
        // integerPattern accepts any number of digits, so a value outside the int range such as
        // 3000000000 is reported as a failure and gives null.
        try {
            return Integer.parseInt(vp.text);
        } catch (NumberFormatException e) {
            lastError = "Integer out of range";
            return null;
        }
    }
    /**
     * Throws CommandException with lastError for a wrong type or an out-of-range value.
     */
    public final int getInt(int index) {
        Integer ret = getInteger(index);
        requireValue(ret);
        return ret;
    }


    /**
     * Convenient API, parse and get value based on its type, may throw exception if function call is invalid
     *
     * @return null if parse failed
     */
    public final Object getValue(int index){
        // Unlike the typed getters, an index past the end returns null here instead of throwing.
        Object ret;

        if (index >= getArgumentCount())
            return null;

        ValueParser vp = (ValueParser) arguments.get(index);
        switch (vp.type){
            case 1: // string
                ret = getString(index);
                break;

            // Each case calls the matching typed getter, so a failure such as an out-of-range
            // integer leaves that getter's lastError.
            case 2: // integer
                ret = getInteger(index);
                break;

            case 3: // decimal
                ret = getDouble(index);
                break;

            case 4: // boolean
                ret = getBoolean(index);
                break;

            case 8: // JSON object
            case 9: // JSON array, fall through
                ret = vp.value;
                break;

            case 5: // function
                ConditionExpression result = getFunction(index);
                // Evaluates the stored expression each time getValue is called, so the result can
                // differ between calls.
                ret = result.evaluate(true);

                if (ret == null) {
                    lastError = Action.lastError;
                    ret = null;
                }
                break;

            case 6: // null
                // JSONObject.NULL is returned so that a literal null argument can be told apart
                // from the null that means failure.
                ret = JSONObject.NULL;
                break;

            // Types 7 (hex) and 10 (unquoted string) end here and give null.
            default: {
                lastError = "Unknown format in arguments";
                ret = null;
                break;
            }
        }
        return ret;
    }


    /**
     * Convenient API, parse string type, and do the checking
     *
     * @return {@code null} for parse error
     */
    public final String getString(int index){
        // Only quoted text counts: for "say(hello)", getString(0) returns null because "hello" is
        // type 10.
        checkIndex(index);

        ValueParser vp = (ValueParser) arguments.get(index);
        if (vp.type == 1) {
            return unescapeTokens(vp.text);
        }
        lastError = "Wrong format, expect string";
        return null;
    }


    /**
     * Return the raw text of the specified argument if it is a quoted string or a string function.
     *
     * @return string or function string, null for other types
     */
    public final String getStringOrFunction(int index){
        // Returns the raw text with tokens left escaped. A function qualifies only when its
        // ConditionExpression has type 1; any other function falls out of the switch to the error.
        checkIndex(index);

        ValueParser vp = (ValueParser) arguments.get(index);
        switch (vp.type) {
            case 1:
                return vp.text;
            case 5:
                if (((ConditionExpression)vp.value).type == 1)
                    return vp.text;
        }
        lastError = "Wrong format, expect string or function";
        return null;
    }
    /**
     * Throws CommandException instead of returning null.
     */
    public final String requireString(int i) {
        String value = getString(i);
        requireValue(value);
        return value;
    }


    public final int getType(int index){
        checkIndex(index);
        ValueParser vp = (ValueParser) arguments.get(index);
        return vp.type;
    }

    /**
     * Describe the command name and each argument with its type.
     */
    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("command: " + (name != null ? name : "null") + " ");
        String value;
        for (int i = 0; i < getArgumentCount(); ++i) {
            value = null;
            switch (getType(i)){
                case 1:
                    value = "String: " + getString(i) + ";  ";
                    break;
                case 2:
                    value = "Integer: " + getInteger(i) + ";  ";
                    break;
                case 3:
                    value = "Double: " + getDouble(i) + ";  ";
                    break;
                case 4:
                    value = "Boolean: " + getBoolean(i) + ";  ";
                    break;
                case 5: {
                    checkIndex(i);
                    ValueParser vp = (ValueParser) arguments.get(i);
                    if (vp.type == 5) {
                        value = vp.text;
                    } else if (vp.type == 1) {
                        value = vp.text + "()";
                    } else {
                        lastError = "Wrong format, expect function string";
                    }
                    value = "Function: " + value + ";  ";
                    break;
                }
                case 6:
                    value = "NULL; ";
                    break;
                case 8:
                    value = "JSONObject: " + ((JSONObject) ((ValueParser) arguments.get(i)).value).toString();
                    break;
                case 9:
                    value = "JSONArray: " + ((JSONArray) ((ValueParser) arguments.get(i)).value).toString();
                    break;
            }
            ret.append(value);
        }

        return ret.toString();
    }

    /**
     * A JSONArray as it is, or a "a;b" string split on ';' into its parts; anything else gives
     * null with lastError.
     */
    public static JSONArray toJsonArray(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String) {
            JSONArray array = new JSONArray();
            for (String part : ((String) value).split(";")) {
                array.put(part);
            }
            return array;
        }
        lastError = "Expect array or string with semicolon";
        return null;
    }

    /**
     * Turns a null result from a getter into a CommandException with the message the getter left
     * in lastError.
     */
    public static void requireValue(Object value) {
        if (value == null)
            throw new CommandException(lastError);
    }

    // Split a command string on ';' outside quotes and parentheses
    private static JSONArray parseCommands(String commands) {

        // Pieces are not trimmed and keep their quotes and backslashes. Empty pieces are kept:
        // "a;;b" gives ["a","","b"] and "a;" gives ["a",""]. "a(1;2);b" gives ["a(1;2)","b"].
        commands = commands.trim();

        // Empty
        if (commands.length() == 0){
            lastError = "Empty command";
            return null;
        }

        JSONArray ret = new JSONArray();
        boolean in_single_quote = false;
        boolean in_double_quote = false;
        // This is a depth, so only the ')' that closes the outermost '(' ends the parentheses.
        int in_parentheses = 0;

        int last_split = 0;
        for (int i = 0; i < commands.length(); ++i) {
            // quote
            if (commands.charAt(i) == '\'' && !in_double_quote)
                in_single_quote = !in_single_quote;
            else if (commands.charAt(i) == '"')
                in_double_quote = !in_double_quote;

            if (!in_single_quote && !in_double_quote) {
                // parentheses
                if (commands.charAt(i) == '(') {
                    in_parentheses++;
                } else if (commands.charAt(i) == ')') {
                    // A stray ')' at depth zero is ignored, so it cannot push the depth below zero
                    // and hide later separators.
                    if (in_parentheses > 0)
                        in_parentheses--;
                } else if (commands.charAt(i) == ';' && in_parentheses == 0) { // split command
                    ret.put(commands.substring(last_split, i));
                    last_split = i + 1; // The next command starts after ';'
                }
            }

        }

        // Handle rest of the text
        if (in_single_quote) {
            lastError = "Unclosed single quote";
            return null;
        }
        if (in_double_quote) {
            lastError = "Unclosed double quote";
            return null;
        }
        if (in_parentheses > 0){
            lastError = "Missing right parenthesis";
            return null;
        }
        // Adds the text after the last ';', even when it is empty.
        ret.put(commands.substring(last_split));
        return ret;
    }


    /**
     * An index past the end sets lastError without throwing; a negative index is passed to
     * ArrayList.remove, which throws.
     */
    public final void removeArgument(int index){
        if (index < getArgumentCount())
            arguments.remove(index);
        else
            lastError = "Index out of bound";
    }


    /*
     * Replace "%N" (N = index + 1, not followed by another digit) in each argument with
     * args[fromIndex..toIndex); "%%" stays "%%" until the last round, which makes it a literal "%".
     * A substituted argument is parsed again, or keeps
     * the substituted text if it cannot be parsed.
     */
    public final void substituteArguments(ArrayList args, int fromIndex, int toIndex){
        for ( ; fromIndex < toIndex; ++fromIndex) {
            String argStr = (String) args.get(fromIndex);
            for (int i = 0; i < this.getArgumentCount(); ++i) {
                ValueParser vp = (ValueParser) arguments.get(i);
                String s = vp.text;
                if (s.contains("%")){
                    // Escaped percent signs
                    boolean hasPlaceholder = false;
                    if (s.contains("%%")){
                        hasPlaceholder = true;
                        s = s.replace("%%", PLACEHOLDER);
                    }
                    // The lookahead keeps "%1" from matching inside "%10". quoteReplacement makes
                    // '$' and '\' in the substituted text literal.
                    s = s.replaceAll("%" + (fromIndex + 1) + "(?!\\d)", Matcher.quoteReplacement(argStr));
                    if (hasPlaceholder){
                        // With toIndex 2, "%%" is restored as "%%" after the first round and
                        // becomes "%" only in the round with fromIndex 1.
                        s = s.replace(PLACEHOLDER, fromIndex + 1 == toIndex ? "%" : "%%");
                    }
                    // A quoted argument is parsed with its quotes again, so it stays a string.
                    ValueParser parsed = parseArgument(vp.type == 1 ? "'" + s + "'" : s);
                    if (parsed != null) {
                        arguments.set(i, parsed);
                    } else { // cannot parse, use original string
                        // The argument keeps its old type and value; only its text changes.
                        vp.text = s;
                    }
                }
            }
        }
    }
}
