package app.callbacks;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

import com.lornevan.totalcontrol.ap.service.SigmaIME;
import com.lornevan.totalcontrol.root.MaApplication;

/** Sets up the IME state that the AAI and the PC read: a new input method starts hidden. */
public final class ImeStateHelper {
    public static void setup(Context context, MaApplication app) {
        SigmaIME.isShown = false;
        SigmaIME.imeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
    }
}
