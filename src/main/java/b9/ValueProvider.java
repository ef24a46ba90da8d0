package b9;

/** A provider of one value (ScopedSingleton and the providers it wraps). */
public interface ValueProvider {
    Object get();
}
