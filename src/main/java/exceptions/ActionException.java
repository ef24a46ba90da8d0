package exceptions;

/** An expression could not read the key it names from a script result. */
public class ActionException extends RuntimeException {
    public ActionException(String message) {
        super(message);
    }
}
