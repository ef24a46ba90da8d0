package scroll;

import com.lornevan.uiautomator.bootstrap.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.accessibility2.NodeMatcher2;
import app.accessibility2.Selector2;
import app.apps.Command;

/**
 * Runs a script: a ";"-separated string or a JSON array of commands (also given as its JSON
 * text). Each command runs through Action.runAction in order; "return" ends the script. The
 * result is the last command's JSON; null (reason in Action.lastError) stops the script.
 */
public final class FuncRetvalCommand extends Action {
    public final ArrayList steps = new ArrayList();
    public boolean newContext;
    public boolean trace;

    public FuncRetvalCommand() {
        super();
    }

    /**
     * Parses the script; newContext runs it on a fresh node context bound to the active window,
     * trace logs every step. False with Action.lastError when the script does not parse.
     */
    public boolean prepare(String script, boolean newContext, boolean trace) {
        this.newContext = newContext;
        this.trace = trace;
        steps.clear();
        Object source = script;
        String trimmed = script.trim();
        if (trimmed.startsWith("[")) {
            try {
                source = new JSONArray(trimmed);
            } catch (JSONException e) {
                source = script;
            }
        }
        JSONArray commands = Command.parseMulti(source);
        if (commands == null) {
            lastError = Command.lastError;
            return false;
        }
        for (int i = 0; i < commands.length(); i++) {
            String text = commands.optString(i).trim();
            if (text.isEmpty()) {
                continue;
            }
            Command command = Command.parseCommand(text);
            if (command == null) {
                lastError = Command.lastError;
                return false;
            }
            steps.add(command);
        }
        if (steps.isEmpty()) {
            lastError = "Empty command";
            return false;
        }
        return true;
    }

    public JSONObject runSteps() {
        if (newContext || currentContext == null) {
            setContext(new Selector2((NodeMatcher2) null));
        }
        JSONObject retval = null;
        for (Object o : steps) {
            // Each run gets its own copy, since actions remove arguments while they read them.
            Command command = ((Command) o).clone();
            if (trace) {
                Logger.debug("step: " + command.format());
            }
            retval = runAction(command);
            if (retval == null) {
                return null;
            }
            if (command.name.trim().equals("return")) {
                break;
            }
        }
        return retval;
    }
}
