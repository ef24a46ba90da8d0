package errors;

/** A filter left no node; the current node list is kept. */
public class EmptyResultException extends RuntimeException {
    public EmptyResultException() {
        super("Empty result");
    }
}
