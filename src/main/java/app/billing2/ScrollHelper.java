package app.billing2;

/** Makes a loader from the loaders the factory knows. */
public interface ScrollHelper {
    SourceLoader create(GestureUtils multiFactory);
}
