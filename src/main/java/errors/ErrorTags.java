package errors;

/** The context a task exception is logged under. */
public final class ErrorTags {
    public static final ErrorTags DEFAULT = new ErrorTags();

    private ErrorTags() {
    }

    @Override
    public String toString() {
        return "default";
    }
}
