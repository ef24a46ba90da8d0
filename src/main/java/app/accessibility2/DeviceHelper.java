/*
 * Gives the rest of the code one access point to the device, in one of two modes chosen by
 * SocketServer.isATS(). In ATS mode, contexts, windows and root nodes come from the launcher
 * object's accessibility service, and no UiAutomation or UiDevice exists. Otherwise they come from
 * the instrumentation. The static initializer fixes the status bar height and screen size, then
 * computeScreenBounds refines them from the live window list into screenBounds, the area between
 * the system UI bars. Other methods read the active window's package, find window roots by
 * package, build a device alias and parse dumpsys output for the secure flag.
 */
package app.accessibility2;

import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.uiautomator.UiDevice;

import com.google.android.gms.internal.play_billing.v1_2;
import com.lornevan.uiautomator.bootstrap.Logger;
import com.lornevan.uiautomator.bootstrap.SocketServer;

import scroll.ShellCommands;
import errors.AbortException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceHelper {
    public static final UiAutomation uiAutomation;
    public static final UiDevice uiDevice;
    /**
     * Holds the message of the most recent failure in getDeviceAlias or isWindowSecured; a later
     * success does not clear it.
     */
    public static String lastError;
    public static Instrumentation instrumentation;
    public static DeviceHelper instance;
    public static Object interactionController;
    public static int statusBarHeight;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The area between the status bar and any lower system UI window, fixed once at class load.
     */
    public static final Rect screenBounds;
    static {
        // Both final fields must be assigned in each branch before computeScreenBounds runs,
        // because getWindows2 reads uiAutomation in instrumentation mode.
        if (SocketServer.isATS()) {
            // No instrumentation in ATS mode
            uiAutomation = null;
            uiDevice = null;
            final Resources resources = getAppContext().getResources();
            // Reads the framework's status_bar_height dimension, which serves as the top edge
            // whenever computeScreenBounds finds no system UI window at the top-left.
            statusBarHeight = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
            final WindowManager windowManager = (WindowManager) getAppContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // These sizes are provisional: computeScreenBounds overwrites screenWidth and
            // screenHeight with the real display size right afterwards.
            final Point screenSize = new Point();
            windowManager.getDefaultDisplay().getSize(screenSize);
            DeviceHelper.screenWidth = screenSize.x;
            final WindowManager windowManager2 = (WindowManager) getAppContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager2.getDefaultDisplay().getRealMetrics(displayMetrics);
            DeviceHelper.screenHeight = displayMetrics.heightPixels;
        } else {
            uiAutomation = getInstrumentation().getUiAutomation();
            uiDevice = UiDevice.getInstance(getInstrumentation());
            final Resources resources2 = getAppContext().getResources();
            statusBarHeight = resources2.getDimensionPixelSize(resources2.getIdentifier("status_bar_height", "dimen", "android"));
            DeviceHelper.screenWidth = uiDevice.getDisplayWidth();
            DeviceHelper.screenHeight = uiDevice.getDisplayHeight();
        }
        // Runs last because it relies on statusBarHeight and, in its fallbacks, on screenWidth and
        // screenHeight set above.
        screenBounds = computeScreenBounds();
        Logger.debug("Screen size: " + screenBounds);
    }
    /**
     * Collects the root node of every window whose package name equals packageName exactly, in
     * window-list order. Windows with a null root are logged and skipped, roots with no package
     * name are skipped without a log, and an empty list means no match.
     */
    public static ArrayList findRootsByPackage(final String packageName) {
        final ArrayList list = new ArrayList();
        for (final AccessibilityWindowInfo window : (List<AccessibilityWindowInfo>) getWindows2()) {
            final AccessibilityNodeInfo root = window.getRoot();
            if (root == null) {
                Logger.debug("Skipping null root node for window: " + window.toString());
            }
            else {
                if (root.getPackageName() == null || !root.getPackageName().equals(packageName)) {
                    continue;
                }
                list.add(root);
            }
        }
        return list;
    }
    /**
     * Returns the launcher's context in ATS mode; otherwise it returns the instrumentation's own
     * context rather than the target app's, which getTargetContext2 supplies.
     */
    public static Context getAppContext() {
        if (SocketServer.isATS()) {
            return SocketServer.getLauncherObject().getContext();
        }
        return getInstrumentation().getContext();
    }
    /**
     * In ATS mode the active root is read once, with no retry, whereas getActiveRootNode may wait
     * about 12.6 seconds. Returns null when no root or no package name is available.
     */
    public static String getCurrentPackageName() {
        if (SocketServer.isATS()) {
            final AccessibilityNodeInfo rootInActiveWindow = SocketServer.getLauncherObject().getAccessibilityService().getRootInActiveWindow();
            if (rootInActiveWindow != null && rootInActiveWindow.getPackageName() != null) {
                return rootInActiveWindow.getPackageName().toString();
            }
            return null;
        } else {
            final AccessibilityNodeInfo activeRootNode = getActiveRootNode();
            if (activeRootNode == null) {
                return null;
            }
            if (activeRootNode.getPackageName() != null) {
                return activeRootNode.getPackageName().toString();
            }
        }
        return null;
    }
    /**
     * Callers in ATS mode get an AbortException instead of a null device, so every UiDevice path
     * fails at once there.
     */
    public static UiDevice getUiDevice() {
        if (SocketServer.isATS()) {
            throw new AbortException();
        }
        return uiDevice;
    }
    /**
     * A non-empty stored alias is URL-decoded, so "My%20Phone" becomes "My Phone" and a plus sign
     * becomes a space. A malformed escape returns the raw text and leaves its message in
     * lastError. With no stored alias, a name is built on each call from two getprop reads with a
     * 3-second timeout each, giving "Unknown-Unknown" when both reads fail.
     */
    public static String getDeviceAlias() {
        // Mode 0 is Context.MODE_PRIVATE, and the preferences are read from the target context.
        SharedPreferences sharedPreferences = getTargetContext2().getSharedPreferences("ap_preferences", 0);
        String text = sharedPreferences.getString("device_alias", "");

        if (text.isEmpty()) {
            String brand = ShellCommands.runShell("getprop ro.product.brand", 3000L);
            String model = ShellCommands.runShell("getprop ro.product.model", 3000L);
            if (brand == null || brand.isEmpty()) {
                brand = "Unknown";
            }
            if (model == null || model.isEmpty()) {
                model = "Unknown";
            }
            return brand + "-" + model;
        }

        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException exception) {
            lastError = exception.getMessage();
        }
        return text;
    }
    /**
     * Lazily created and cached; synchronized so that concurrent first calls build only one
     * instance.
     */
    public static synchronized DeviceHelper getInstance() {
        if (DeviceHelper.instance == null) {
            DeviceHelper.instance = new DeviceHelper();
        }
        return DeviceHelper.instance;
    }
    /**
     * Caches the registry's Instrumentation on first use. The static initializer calls this in
     * instrumentation mode, so the field is set before other methods run.
     */
    public static synchronized Instrumentation getInstrumentation() {
        if (DeviceHelper.instrumentation == null) {
            DeviceHelper.instrumentation = InstrumentationRegistry.getInstrumentation();
        }
        return DeviceHelper.instrumentation;
    }
    /**
     * The result is cached after the first successful lookup. A null result throws
     * RuntimeException, and the next call tries again. In ATS mode getUiDevice throws
     * AbortException first.
     */
    public static Object getInteractionController() {
        if (DeviceHelper.interactionController == null) {
            final junit.framework.e reflection = new junit.framework.e(getUiDevice());
            DeviceHelper.interactionController = reflection.D("getInteractionController", null, new Object[0]);
            if (DeviceHelper.interactionController == null) {
                throw new RuntimeException("Cannot find InteractionController");
            }
        }
        return DeviceHelper.interactionController;
    }
    /**
     * Polls the active window's root up to six times, sleeping 200, 400, 800, 1600, 3200 and 6400
     * ms after each null. A total miss therefore costs about 12.6 seconds before null is returned.
     */
    public static AccessibilityNodeInfo getActiveRootNode() {
        // Reads AppFinder.status, which initialises AppFinder; the value itself is unused
        final String finderStatus = AppFinder.status;
        int n = 200;
        for (int i = 0; i < 6; ++i) {
            final AccessibilityNodeInfo rootNode;
            if (SocketServer.isATS()) {
                rootNode = SocketServer.getLauncherObject().getAccessibilityService().getRootInActiveWindow();
            } else {
                rootNode = DeviceHelper.uiAutomation.getRootInActiveWindow();
            }
            if (rootNode != null) {
                return rootNode;
            }
            SystemClock.sleep(n);
            n *= 2;
        }
        return null;
    }
    /**
     * Returns the app under test's context in instrumentation mode, and in ATS mode the same
     * launcher context as getAppContext.
     */
    public static Context getTargetContext2() {
        if (SocketServer.isATS()) {
            return SocketServer.getLauncherObject().getContext();
        }
        return getInstrumentation().getTargetContext();
    }
    public static List getWindows2() {
        if (SocketServer.isATS()) {
            return SocketServer.getLauncherObject().getAccessibilityService().getWindows();
        }
        return DeviceHelper.uiAutomation.getWindows();
    }
    /**
     * Returns TRUE when the current package's window in the dumpsys output carries the secure
     * flag, FALSE when it does not, and null when the shell command gives no output. Only the
     * first line holding both "Window{" and the package name is examined, and the ten lines after
     * it are scanned for lines starting with "fl=".
     */
    public static Boolean isWindowSecured() {
        final String currentPackageName = getCurrentPackageName();
        final String format = "dumpsys window " + currentPackageName;
        final String runShell = ShellCommands.runShell("dumpsys window " + currentPackageName, 3000L);
        v1_2.y("isWindowSecured", "Running: " + format);
        if (runShell == null) {
            v1_2.y("isWindowSecured Error running exec)", "");
            DeviceHelper.lastError = "Error running dumpsys: ";
            return null;
        }
        v1_2.y("isWindowSecured (output)", runShell);
        final String[] split = runShell.split("\\n");
        if (v1_2.a) {
            Logger.debug("hasFlagSecure (split)" + split.length);
        }
        boolean b = false;
        for (int n = 0; n < split.length; ++n) {
            if (v1_2.a) {
                Logger.debug("hasFlagSecure (processing)" + split[n]);
            }
            if (split[n].contains("Window{") && split[n].contains(String.valueOf(currentPackageName))) {
                v1_2.y("hasFlagSecure (found window)", split[n]);
                // Look for the flags line within the next ten lines of the window entry
                for (int n2 = 1; n2 <= 10; ++n2) {
                    if (n + n2 >= split.length) {
                        break;
                    }
                    final String trim = split[n + n2].trim();
                    v1_2.y("hasFlagSecure (look for fl)", trim);
                    if (trim.startsWith("fl=")) {
                        // Takes the text after the first '=' sign, up to any second one.
                        final String trim2 = trim.split("=")[1].trim();
                        v1_2.y("hasFlagSecure (flagValue)", trim2);
                        v1_2.y("isFlagSecureHex (flagValue)", trim2);
                        boolean secure = false;
                        try {
                            // Example: "81812000" parses to 0x81812000, and 0x81812000 & 0x2000 is
                            // non-zero, so the window counts as secure. A symbolic value such as
                            // "SECURE" fails to parse and falls through to the substring test.
                            final long flagBits = Long.parseLong(trim2, 16);
                            v1_2.x(flagBits, "isFlagSecureHex (long value)");
                            // 0x2000 is WindowManager.LayoutParams.FLAG_SECURE
                            if ((flagBits & 0x2000L) != 0L) {
                                if (v1_2.a) {
                                    Logger.debug("isFlagSecureHex (& 0x2000L != 0), return true");
                                }
                                secure = true;
                            }
                        } catch (NumberFormatException ex) {
                            v1_2.y("isFlagSecureHex (Exception)", ex.getMessage());
                        }
                        // A non-secure fl= line does not end the search; later lines within the
                        // ten-line range are still checked.
                        if (!secure && !trim2.contains("SECURE")) {
                            continue;
                        }
                        if (v1_2.a) {
                            Logger.debug("hasFlagSecure (return true)");
                        }
                        b = true;
                        break;
                    }
                }
                // Stops after the first matching window entry, whether or not a secure flag was
                // found.
                break;
            }
        }
        v1_2.x(b, "isWindowSecured (hasFlagSecure returns)");
        return b;
    }
    /**
     * Reads the real size of display 0, falling back to the UiDevice sizes, then waits for a
     * stable window list and derives the usable area from system UI window bounds. Example: on a
     * 1080x2400 screen with system UI windows at (0,0,1080,80) and (0,2274,1080,2400), the result
     * is Rect(0, 80, 1080, 2274) and statusBarHeight becomes 80.
     */
    public static Rect computeScreenBounds() {
        try {
            // "display" is Context.DISPLAY_SERVICE and id 0 is the default display; any exception
            // here switches to the UiDevice sizes.
            final Display display = ((DisplayManager) getTargetContext2().getSystemService("display")).getDisplay(0);
            final Point pt = new Point();
            display.getRealSize(pt);
            screenWidth = pt.x;
            screenHeight = pt.y;
        } catch (Exception ex) {
            screenWidth = getUiDevice().getDisplayWidth();
            screenHeight = getUiDevice().getDisplayHeight();
        }
        List list = null;
        int n = 0;
        // Poll until the window list has held at least three windows twice
        for (int i = 0; i < 10; ++i) {
            try {
                list = getWindows2();
                // The two hits need not be consecutive. With fewer windows each pass sleeps 500
                // ms, so the loop waits about five seconds at most. An interrupt skips that pass's
                // remaining sleep, and the loop goes on.
                if (list.size() >= 3) {
                    ++n;
                    Thread.sleep(150L);
                    if (n >= 2) {
                        break;
                    }
                } else {
                    Thread.sleep(500L);
                }
            } catch (InterruptedException ex2) {
            }
        }
        // With too few windows, falls back to the status bar height and the full screen height.
        if (list.size() < 3) {
            return new Rect(0, statusBarHeight, screenWidth, screenHeight);
        }
        // -1 marks an edge not yet found; the checks after the loop replace it.
        final Rect rect = new Rect(0, -1, screenWidth, -1);
        Iterator<AccessibilityWindowInfo> iterator = list.iterator();
        AccessibilityNodeInfo parent;
        // System UI at the top-left gives the top edge, any other System UI window the bottom edge
        while (iterator.hasNext()) {
            parent = iterator.next().getRoot();
            if (parent != null && "com.android.systemui".equals(String.valueOf(parent.getPackageName()))) {
                final Rect rect2 = new Rect();
                parent.getBoundsInScreen(rect2);
                if (rect2.left == 0 && rect2.top == 0) {
                    statusBarHeight = rect2.bottom;
                    rect.top = rect2.bottom;
                }
                else {
                    // When several system UI windows lie away from the top-left corner, the last
                    // one in list order sets the bottom.
                    rect.bottom = rect2.top;
                }
            }
        }
        if (rect.top == -1) {
            rect.top = DeviceHelper.statusBarHeight;
        }
        if (rect.bottom == -1) {
            rect.bottom = DeviceHelper.screenHeight;
        }
        return rect;
    }
}
