package scroll;

import app.apps.Command;
import common.CommandRequest;

/** getSystemProp(name): the value of a system property, read with getprop. */
public final class PropCommand extends Action {
    public PropCommand(String name) {
        super(name);
    }

    @Override
    public final boolean execute(CommandRequest request) {
        Command command = (Command) request.payload;
        assertArgCount(command, 1);
        String name = command.requireString(0);
        // The name goes into a shell command, so only plain property names are accepted.
        if (!name.matches("[A-Za-z0-9_.\\-]+")) {
            lastError = "Invalid property name";
            return false;
        }
        String value = ShellCommands.runShell("getprop " + name, 3000L);
        if (value == null) {
            lastError = ShellCommands.lastError;
            return false;
        }
        putKeyed(params, null, value.trim());
        return true;
    }
}
