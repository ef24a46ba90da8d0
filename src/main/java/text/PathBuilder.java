package text;

/** Joins path parts: PathBuilder.of(dir, "/").append(name).toString(). */
public final class PathBuilder {

	private final StringBuilder builder;

	private PathBuilder(String start) {
		builder = new StringBuilder(start);
	}

	public static PathBuilder of(String start) {
		return new PathBuilder(start);
	}

	public static PathBuilder of(String start, String next) {
		return new PathBuilder(start).append(next);
	}

	public PathBuilder append(String part) {
		builder.append(part);
		return this;
	}

	@Override
	public String toString() {
		return builder.toString();
	}
}
