package app.connect;

import androidx.lifecycle.m0_2;

/**
 * Declares no members; UsbConnectFragment requests it in onCreate2.
 */
public class UsbViewModel extends m0_2 {
}
