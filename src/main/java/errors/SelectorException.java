package errors;

/** Script engine failure; the message is the text the peer gets back. */
public class SelectorException extends RuntimeException {
    public SelectorException(String message) {
        super(message);
    }
}
