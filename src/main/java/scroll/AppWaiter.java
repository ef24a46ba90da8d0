package scroll;

import android.os.SystemClock;

import app.accessibility2.DeviceHelper;

/** Waits until a package is in front (up to 5 s). */
public final class AppWaiter {
    public static boolean waitForApp(String packageName) {
        long deadline = SystemClock.uptimeMillis() + 5000;
        while (SystemClock.uptimeMillis() < deadline) {
            if (packageName != null && packageName.equals(DeviceHelper.getCurrentPackageName())) {
                return true;
            }
            SystemClock.sleep(200);
        }
        return false;
    }
}
