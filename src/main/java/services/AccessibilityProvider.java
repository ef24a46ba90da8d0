package services;

import android.os.IInterface;

/** A system-service interface obtained by reflection, with its kind (21: the display manager). */
public final class AccessibilityProvider {
    public final IInterface manager;
    public final int kind;

    public AccessibilityProvider(IInterface manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }
}
