package errors;

/** Ends the whole script; handlers rethrow it instead of turning it into a result. */
public class AbortException extends RuntimeException {
    public AbortException() {
        super("Script aborted: not available in this mode");
    }

    public AbortException(String message) {
        super(message);
    }
}
