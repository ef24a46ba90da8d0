package scroll;

/** State of the accessibility events forwarded to the PC. */
public final class EventHandler {
    /** Time of the last forwarded event; -1 after a scroll event. */
    public static long lastEventTime = -1;
    /** Whether the window root changed since the last dump, so events are worth sending. */
    public static boolean rootChanged;

    private EventHandler() {
    }
}
