package app.camera.util;

import android.content.Context;

/** Display unit conversion. */
public final class DisplayUtil {

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
