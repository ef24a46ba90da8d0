package scroll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.apps.Command;
import common.CommandRequest;

/**
 * User functions: function(name, script) defines one, funcDelete(name), funcExists(name),
 * funcReset() and funcList() manage them, and name(args...) runs the script with %1..%N replaced
 * by the arguments (%% is a literal %). Built-in names cannot be redefined.
 */
public final class FunctionCommand extends Action {
    public static final Map functions = new HashMap();

    public FunctionCommand(String[] names) {
        super(names);
    }

    @Override
    public final boolean execute(CommandRequest request) {
        Command command = (Command) request.payload;
        String name = command.name.trim();
        switch (name) {
            case "function": {
                assertArgCount(command, 2);
                String function = command.requireString(0);
                String script = command.requireString(1);
                if (actions.containsKey(function)) {
                    lastError = "Cannot redefine built-in command: " + function;
                    return false;
                }
                if (!function.matches("[A-Za-z_][\\w:]*")) {
                    lastError = "Invalid function name: " + function;
                    return false;
                }
                if (!new FuncRetvalCommand().prepare(script, false, false)) {
                    return false;
                }
                functions.put(function, script);
                putTrue(params);
                return true;
            }
            case "funcDelete":
                assertArgCount(command, 1);
                if (functions.remove(command.requireString(0)) == null) {
                    lastError = "Cannot find function: " + command.requireString(0);
                    return false;
                }
                putTrue(params);
                return true;
            case "funcExists":
                assertArgCount(command, 1);
                putKeyed(params, null, functions.containsKey(command.requireString(0)));
                return true;
            case "funcReset":
                assertArgCount(command, 0);
                functions.clear();
                putTrue(params);
                return true;
            case "funcList": {
                assertArgCount(command, 0);
                ArrayList names = new ArrayList(functions.keySet());
                Collections.sort(names);
                putRetval(params, new JSONArray(names));
                return true;
            }
            default:
                return call(command, name);
        }
    }

    private boolean call(Command command, String name) {
        FuncRetvalCommand body = new FuncRetvalCommand();
        if (!body.prepare((String) functions.get(name), false, false)) {
            return false;
        }
        ArrayList args = command.getArgumentValues();
        JSONObject last = null;
        for (Object o : body.steps) {
            Command step = ((Command) o).clone();
            step.substituteArguments(args, 0, args.size());
            last = runAction(step);
            if (last == null) {
                return false;
            }
            if (step.name.trim().equals("return")) {
                break;
            }
        }
        params = last;
        return true;
    }
}
