package errors;

/** Script engine failure; the message is the text the peer gets back. */
public class QueryException extends RuntimeException {
    public QueryException(String message) {
        super(message);
    }
}
