/*
 * Holds no state; UsbConnectFragment obtains it from the activity scope.
 */
package app.connect;

import androidx.lifecycle.ViewModel;

public class UsbViewModel extends ViewModel {
}
