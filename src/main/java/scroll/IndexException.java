package scroll;

/** Wrong number of arguments for a command. */
public class IndexException extends RuntimeException {
    public IndexException(int count) {
        super("Invalid number of arguments, expect " + (count == 0 ? "no" : Integer.toString(count)) + " arguments");
    }

    public IndexException(int minCount, int maxCount) {
        super("Invalid number of arguments, expect " + minCount + " to " + maxCount + " arguments");
    }

    public IndexException(String message) {
        super(message);
    }
}
