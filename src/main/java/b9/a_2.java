package b9;

/** A provider of one value (ScopedSingleton and the providers it wraps). */
public interface a_2 {
    Object get();
}
