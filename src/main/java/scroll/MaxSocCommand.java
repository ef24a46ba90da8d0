package scroll;

/**
 * Registered twice by Action's static block with no names; no command name of it is visible in
 * the program, so it registers none and findAction never returns it.
 */
public final class MaxSocCommand extends Action {
    public MaxSocCommand() {
        super();
    }
}
