package app.ui;

import android.view.View;

/**
 * Ignores every click and never touches the View it receives.
 */
public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // Diese Methode tut absichtlich nichts.
    }
}
