package errors;

/** Script engine failure; the message is the text the peer gets back. */
public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }
}
