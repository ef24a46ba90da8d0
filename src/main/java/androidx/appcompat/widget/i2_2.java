package androidx.appcompat.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The app's merged text watcher, told apart by the kind number given with the owner. Each kind
 * casts the owner to its own type and calls into it after the text changed.
 * Add a kind here only once its owner's class compiles.
 */
public final class i2_2 implements TextWatcher {
    public final int a;
    public final Object b;

    public i2_2(Object owner, int kind) {
        this.a = kind;
        this.b = owner;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (a) {
            default:
                break;
        }
    }
}
