package errors;

/** Script engine failure; the message is the text the peer gets back. */
public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }
}
