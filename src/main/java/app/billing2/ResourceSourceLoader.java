package app.billing2;

import android.content.res.Resources;

/** Loads a resource id through the Uri loader it wraps. */
public class ResourceSourceLoader implements SourceLoader {
    public final Resources resources;
    public final Object uriLoader;

    public ResourceSourceLoader(Resources resources, Object uriLoader) {
        this.resources = resources;
        this.uriLoader = uriLoader;
    }
}
