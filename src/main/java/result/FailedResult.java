package result;

/** A failed outcome holding the exception that caused it. */
public final class FailedResult {

	public final Throwable exception;

	public FailedResult(Throwable exception) {
		this.exception = exception;
	}
}
