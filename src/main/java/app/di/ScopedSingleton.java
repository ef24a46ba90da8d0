package app.di;

import b9.ValueProvider;

public final class ScopedSingleton implements ValueProvider {

    // Marker meaning the delegate has not been called yet.
    public static final Object UNINITIALIZED = new Object();

    public volatile ScopedProvider delegate;
    public volatile Object instance;

    public static ValueProvider of(ScopedProvider delegate) {
        if ((Object) delegate instanceof ScopedSingleton) {
            // Already scoped.
            return delegate;
        } else {
            ScopedSingleton container = new ScopedSingleton();
            container.instance = UNINITIALIZED;
            container.delegate = delegate;
            return container;
        }
    }

    @Override
    public final Object get() {
        Object t = instance;

        if (t == UNINITIALIZED) {
            synchronized (this) {
                t = instance;

                if (t == UNINITIALIZED) {
                    t = delegate.get();

                    Object currentInstance = instance;

                    // Reentrancy
                    if (currentInstance != UNINITIALIZED && currentInstance != t) {
                        throw new IllegalStateException(
                                "Scoped provider was invoked recursively returning "
                                        + "different results: "
                                        + currentInstance
                                        + " & "
                                        + t
                                        + ". This is likely due to a circular dependency.");
                    }
                    instance = t;
                    // The delegate is cleared only after the instance has been set.
                    delegate = null;
                }
            }
        }

        return t;
    }
}
