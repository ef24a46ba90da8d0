package app.billing2;

import java.util.HashMap;
import java.util.Map;

/** The loaders known by model and data class. */
public class GestureUtils {
    private final Map<String, SourceLoader> loaders = new HashMap<>();

    public void add(Class model, Class data, SourceLoader loader) {
        loaders.put(model.getName() + "->" + data.getName(), loader);
    }

    public SourceLoader build(Class model, Class data) {
        return loaders.get(model.getName() + "->" + data.getName());
    }
}
