package errors;

/** A query or selector matched no node. */
public class NodeNotFoundException extends RuntimeException {
    public NodeNotFoundException() {
        super("No node found");
    }

    public NodeNotFoundException(String message) {
        super(message);
    }
}
