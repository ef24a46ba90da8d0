package app.billing2;

/** A loader of a model's data. */
public interface SourceLoader {
}
