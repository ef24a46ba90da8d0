/*
 * Keeps a process-wide table of named settings, each stored as a Pair of a type name and its
 * current value. The static initializer registers every key with its default, and gives some keys
 * an Integer range or a list of allowed strings. setValue checks a new value against the type and
 * limits, stores it in place and notifies the one listener registered for that key.
 * registerListener also pushes the current value at once, so a listener starts in step with the
 * table.
 */
package app.accessibility2;

import app.apps.Pair;

import java.util.HashMap;

public final class Settings2 {

    public static Settings2 instance;
    public static String lastError;
    /**
     * Holds one BgQueryManager per key; registering again for the same key replaces the earlier
     * listener.
     */
    public static final HashMap listeners;
    /**
     * Maps each key to Pair(type name, current value). The type name must equal the simple class
     * name of any value stored later.
     */
    public static final HashMap values;
    /**
     * For Integer keys this is Pair(min, max), inclusive. For String keys the second element holds
     * the allowed String[], and the first is not read.
     */
    public static final HashMap fallbackValues;
    /**
     * Holds a separate Pair per key with the registered type and default, so changes that setValue
     * makes in values do not reach it.
     */
    public static final HashMap defaults;
    static {
        // Fields are assigned in this order, and the maps must exist before the putSetting calls
        // below.
        lastError = "";
        Settings2.instance = new Settings2();
        listeners = new HashMap();
        values = new HashMap();
        fallbackValues = new HashMap();
        defaults = new HashMap();
        putSetting("text:maxQueryLength", new Pair("Integer", 30));
        putSetting("getUniqQuery:useOffset", new Pair("Boolean", true));
        putSetting("getUniqQuery:useLineMode", new Pair("Boolean", true));
        putSettingWithFallback("getUniqQuery:separatorType", new Pair("Integer", 2), new Pair(1, 2));
        putSetting("getUniqQuery:type", new Pair("Integer", 1));
        putSetting("getUniqQuery:textOverRes", new Pair("Boolean", true));
        putSettingWithFallback("getUniqQuery:preferredType", new Pair("String", "resource"), new Pair(1, new String[] { "text", "resource" }));
        // Defaults taken from ConfigKey are read once, when this class initializes.
        putSetting("navi:maxPageScroll", new Pair("Integer", ConfigKey.NAVIGATION_MAX_SWIPES.getValue()));
        putSetting("navi:scrollVertSteps", new Pair("Integer", ConfigKey.NAVIGATION_SCR_PAGE_STEP.getValue()));
        putSetting("navi:slowScrollSteps", new Pair("Integer", ConfigKey.NAVIGATION_SLOW_SCR_PAGE_STEP.getValue()));
        putSetting("scrollUtils:slowScrollSteps", new Pair("Integer", ConfigKey.NAVIGATION_SLOW_SCR_PAGE_STEP.getValue()));
        putSetting("navi:scrollPageType", new Pair("Integer", 2));
        putSetting("scrollIntoView:maxPageScroll", new Pair("Integer", ConfigKey.SCROLL_INTO_VIEW_SWIPES.getValue()));
        // Registration does not check a default against its fallback; only setValue enforces the
        // range, here from 1 to the ConfigKey maximum.
        putSettingWithFallback("scrollIntoView:version", new Pair("Integer", ConfigKey.SCROLL_INTO_VIEW_VERSION.getValue()), new Pair(1, ConfigKey.SCROLL_INTO_VIEW_MAX_VERSION.getValue()));
        putSetting("scrollIntoView:waitStopControl", new Pair("String", "100, 15, 100, 2, 100"));
        putSetting("intersectY:firstNodeOnly", new Pair("Boolean", false));
        putSetting("navi:scrollPageOffset", new Pair("Double", 0.15));
        putSetting("scrollUtils:scrollPageOffset", new Pair("Double", 0.15));
        putSetting("navi:scrollToViewTimeout", new Pair("Integer", 60000));
        putSettingWithFallback("selector:viewGroupWidthRatio", new Pair("Integer", 85), new Pair(50, 100));
        putSettingWithFallback("selector:searchTimeoutInterval", new Pair("Integer", 300), new Pair(50, 2000));
        putSettingWithFallback("selector:intersectForgiveMargin", new Pair("Integer", 10), new Pair(0, 50));
        putSettingWithFallback("selector:templateSearchType", new Pair("Integer", 0), new Pair(0, 2));
        putSettingWithFallback("reduceNodes:bigNodeRatio", new Pair("Integer", 20), new Pair(1, 50));
        putSetting("reduceNodes:removeEmptyLines", new Pair("Boolean", false));
        putSetting("reduceNodes:removeEmptyNodes", new Pair("Boolean", false));
        putSetting("reduceNodes:type", new Pair("Integer", 1));
        putSetting("reduceNodes:includeActionNodes", new Pair("Boolean", false));
        putSetting("event:sendNewPackage", new Pair("Boolean", true));
        putSetting("event:sendScrolledView", new Pair("Boolean", false));
        putSettingWithFallback("event:determineValidApp", new Pair("String", "window"), new Pair(1, new String[] { "rect", "window" }));
        putSetting("sigmaInput:backKeyAutoDismiss", new Pair("Boolean", true));
        putSetting("selector:defaultTemplate", new Pair("String", "more"));
        putSetting("selector:searchAllNodes", new Pair("Boolean", false));
        putSetting("selector:allowBqAfterEq", new Pair("Boolean", false));
        putSetting("selector:allowDelayedSearch", new Pair("Boolean", true));
        putSetting("uiAutomationChecker:checkInterval", new Pair("Integer", 5000));
        putSetting("uiAutomationChecker:getIdRegEx", new Pair("String", "id=\\s*(-?\\d+)"));
        putSetting("uiAutomationChecker:failNullNode", new Pair("Boolean", false));
        putSetting("uiAutomationChecker:startInstrumentCommand", new Pair("String", "am instrument -w -m -e debug false -e class 'com.lornevan.totalcontrol.bootstrap.Bootstrap' com.lornevan.totalcontrol.test/androidx.test.runner.AndroidJUnitRunner"));
        putSetting("restartApp:detectGfx", new Pair("Boolean", true));
        putSetting("restartApp:gfx:stopTime", new Pair("Integer", 8));
        putSetting("restartApp:gfx:intervalTime", new Pair("Integer", 500));
        putSetting("restartApp:gfx:minNode", new Pair("Integer", 40));
        putSetting("restartApp:gfx:returnRatio", new Pair("Double", 0.02));
        putSetting("restartApp:gfx:stopHitCount", new Pair("Integer", 2));
        putSetting("restartApp:gfx:hitRatio", new Pair("Double", 0.05));
        putSettingWithFallback("restartApp:waitRenderingType", new Pair("String", "dumpsys"), new Pair(1, new String[] { "event", "dumpsys" }));
        putSetting("parser:enhancedParser", new Pair("Boolean", true));
        putSetting("parser:jsonSupport", new Pair("Boolean", true));
        putSetting("action:maxRepeatCount", new Pair("Integer", 20));
        putSetting("action:oldReturnKey", new Pair("Boolean", false));
        putSetting("action:returnCountInArray", new Pair("Boolean", true));
        putSetting("selector:expandPlaceholder", new Pair("Boolean", true));
    }
    /**
     * Registering an existing key again replaces both its current value and its default copy,
     * while any earlier fallback entry stays.
     */
    public static void putSetting(final String key, final Pair value) {
        Settings2.values.put(key, value);
        final Pair defaultScript = new Pair();
        defaultScript.first = value.first;
        defaultScript.second = value.second;
        Settings2.defaults.put(key, defaultScript);
    }
    /**
     * Stores the fallback first; putSetting then records the value and the default.
     */
    public static void putSettingWithFallback(final String key, final Pair value, final Pair fallbackValue) {
        Settings2.fallbackValues.put(key, fallbackValue);
        putSetting(key, value);
    }
    /**
     * Keys absent from values are ignored without setting lastError.
     */
    public static void registerListener(final String key, final BgQueryManager listener) {
        if (!Settings2.values.containsKey(key)) {
            return;
        }
        Settings2.listeners.put(key, listener);
        // The lookup below returns the listener just stored; with a null listener no callback is
        // made.
        final Pair pair = getEntry(key);
        if (pair != null) {
            final Object second = pair.second;
            final BgQueryManager bgQueryManager = (BgQueryManager)Settings2.listeners.get(key);
            if (bgQueryManager != null) {
                bgQueryManager.onSettingChanged(second, key);
            }
        }
    }
    /**
     * The static initializer already creates the instance, so this returns it unless the field was
     * set back to null.
     */
    public static synchronized Settings2 getInstance() {
        if (Settings2.instance == null) {
            Settings2.instance = new Settings2();
        }
        return Settings2.instance;
    }

    /**
     * Returns the live Pair, so writing its second element changes the setting with no checks or
     * notification. Unknown keys give null and set lastError to "Invalid key".
     */
    public static Pair getEntry(final String key) {
        if (!Settings2.values.containsKey(key)) {
            Settings2.lastError = "Invalid key";
            return null;
        }
        return (Pair) Settings2.values.get(key);
    }

    /**
     * Sets a value after checking it against the key's type and its fallback range (Integer) or
     * choices (String), then tells the key's listener. False with lastError otherwise.
     */
    public static boolean setValue(final String key, Object value) {
        final Pair entry = getEntry(key);
        if (entry == null) {
            return false;
        }
        final String type = (String) entry.first;
        // Lets an Integer stand in for a Double: setValue("navi:scrollPageOffset", 1) stores 1.0.
        if (type.equals("Double") && value instanceof Integer) {
            value = ((Integer) value).doubleValue();
        }
        // The type check compares simple class names, so a Long for an Integer key fails with
        // "Expect Integer for ...", and so does a null value.
        if (value == null || !value.getClass().getSimpleName().equals(type)) {
            Settings2.lastError = "Expect " + type + " for " + key;
            return false;
        }
        final Pair fallback = (Pair) Settings2.fallbackValues.get(key);
        // Example: "selector:searchTimeoutInterval" allows 50 to 2000, so 40 fails with "Value out
        // of range 50 to 2000", while 50 and 2000 pass.
        if (fallback != null && value instanceof Integer
                && ((Integer) value < (Integer) fallback.first || (Integer) value > (Integer) fallback.second)) {
            Settings2.lastError = "Value out of range " + fallback.first + " to " + fallback.second;
            return false;
        }
        // Example: "event:determineValidApp" accepts only "rect" or "window". Boolean and Double
        // keys have no limit check.
        if (fallback != null && value instanceof String && !java.util.Arrays.asList((String[]) fallback.second).contains(value)) {
            Settings2.lastError = "Value must be one of " + java.util.Arrays.toString((String[]) fallback.second);
            return false;
        }
        // Updates the Pair in place, so holders of a getEntry result see the new value. The
        // listener is told only after the store.
        entry.second = value;
        final BgQueryManager listener = (BgQueryManager) Settings2.listeners.get(key);
        if (listener != null) {
            listener.onSettingChanged(value, key);
        }
        return true;
    }

}
