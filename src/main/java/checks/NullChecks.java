package checks;

/** Argument checks. */
public final class NullChecks {

	private NullChecks() {
	}

	/** Throws NullPointerException naming the argument when it is null. */
	public static void checkNotNull(Object value, String name) {
		if (value == null) {
			throw new NullPointerException("Parameter specified as non-null is null: " + name);
		}
	}
}
