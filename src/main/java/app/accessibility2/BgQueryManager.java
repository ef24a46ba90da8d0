package app.accessibility2;

/** Listener that Settings2 tells about a setting's value. */
public abstract class BgQueryManager {
    public abstract void onSettingChanged(Object value, String key);
}
