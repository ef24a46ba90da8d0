package com.bumptech.glide;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

/** Theme attribute lookups (ElevationOverlayProvider) and error logging (SafeRunnable). */
public final class d_2 {
    public static void h(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }

    /** The boolean a theme attribute of the context resolves to, or def when it is unset. */
    public static boolean p(Context context, int attr, boolean def) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return def;
    }
}
