package entries;

import factories.TypedFactory;

/** A factory and the type it serves. */
public class FactoryEntry {
    public final Class type;
    public final TypedFactory factory;

    public FactoryEntry(Class type, TypedFactory factory) {
        this.type = type;
        this.factory = factory;
    }
}
