/*
 * Wraps newer Android calls: lets pending intents start activities from the background, marks an
 * edit text as a handwriting delegate, and sets a view's handwriting bound offsets on left and
 * right only.
 */
package app.accessibility2;

import android.app.ActivityOptions;
import android.view.View;
import android.widget.EditText;

public abstract class CompatUtils2 {
    public static ActivityOptions withBackgroundStartMode(ActivityOptions options) {
        return options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }

    public static void enableHandwriting(EditText editText) {
        editText.setIsHandwritingDelegate(true);
    }

    public static void setHandwritingOffsets(View sb, float left, float right) {
        sb.setHandwritingBoundsOffsets(left, 0, right, 0);
    }
}
