package app.billing2;

/** Loads a content Uri with the fetchers its factory makes. */
public class FetcherSourceLoader implements SourceLoader {
    public final IndexException factory;

    public FetcherSourceLoader(IndexException factory) {
        this.factory = factory;
    }
}
