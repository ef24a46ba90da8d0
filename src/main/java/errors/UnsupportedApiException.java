package errors;

/** Script engine failure; the message is the text the peer gets back. */
public class UnsupportedApiException extends RuntimeException {
    public UnsupportedApiException(String message) {
        super(message);
    }
}
