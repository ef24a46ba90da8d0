package app.accessibility2;

/** A request to a bootstrap command: its JSON text and the caller's context object. */
public final class CommandRequest {
    public final String json;
    public final Object context;

    public CommandRequest(String json, Object context) {
        this.json = json;
        this.context = context;
    }
}
