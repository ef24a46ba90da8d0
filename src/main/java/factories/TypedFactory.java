package factories;

/** A factory registered for a type. */
public interface TypedFactory {
}
