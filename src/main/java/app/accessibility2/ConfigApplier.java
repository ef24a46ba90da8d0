package app.accessibility2;

import scroll.Action;

/**
 * Applies interpreter settings to the statics that use them. Kind 2 serves Selector2's keys, kind
 * 3 Action's; other kinds (and subclasses) override apply.
 */
public class ConfigApplier extends BgQueryManager {
    public final int kind;

    public ConfigApplier() {
        this(0);
    }

    public ConfigApplier(int kind) {
        this.kind = kind;
    }

    @Override
    public void onSettingChanged(Object value, String key) {
        apply(key, value);
    }

    public void apply(String key, Object value) {
        switch (key) {
            case "selector:viewGroupWidthRatio":
                ViewGroupLevelQuery.widthRatio = (Integer) value;
                break;
            case "selector:templateSearchType":
                Selector2.sSearchFlag = (Integer) value;
                break;
            case "selector:searchAllNodes":
                Selector2.sIncludeInvisible = (Boolean) value;
                break;
            case "selector:allowDelayedSearch":
                Selector2.sAutoWait = (Boolean) value;
                break;
            case "action:oldReturnKey":
                Action.useKeyNames = (Boolean) value;
                break;
            case "action:returnCountInArray":
                Action.includeCount = (Boolean) value;
                break;
            default:
                break;
        }
    }
}
