package app.settings;

/**
 * AppControl.forceStop's handshake with the event handler (also its monitor): the package being
 * stopped, and whether the settings screen reported the stop.
 */
public final class EventWaitState {
    public String packageName;
    public boolean resultReceived;
}
