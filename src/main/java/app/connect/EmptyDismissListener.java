package app.connect;

import android.content.DialogInterface;

/**
 * A dismiss listener that does nothing, for dialogs that need one.
 */
public final class EmptyDismissListener implements DialogInterface.OnDismissListener {

	@Override
	public final void onDismiss(final DialogInterface dialog) {
		// nothing to do on dismiss
	}

}
