package scroll;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lornevan.uiautomator.bootstrap.SocketServer;

import java.util.HashMap;
import java.util.Map;

import app.accessibility2.DeviceHelper;
import app.apps.Command;
import common.CommandRequest;

/**
 * sendKey(name or key code): in instrumentation mode any key through UiDevice; in ATS mode the
 * keys the accessibility service can give: back, home, recent, notifications, quickSettings,
 * power (global actions) and enter (IME action on the focused field, API 30+).
 */
public final class KeyEventHandler extends Action {
    public static final Map keyCodes = new HashMap();

    static {
        keyCodes.put("back", KeyEvent.KEYCODE_BACK);
        keyCodes.put("home", KeyEvent.KEYCODE_HOME);
        keyCodes.put("recent", KeyEvent.KEYCODE_APP_SWITCH);
        keyCodes.put("menu", KeyEvent.KEYCODE_MENU);
        keyCodes.put("enter", KeyEvent.KEYCODE_ENTER);
        keyCodes.put("del", KeyEvent.KEYCODE_DEL);
        keyCodes.put("search", KeyEvent.KEYCODE_SEARCH);
        keyCodes.put("up", KeyEvent.KEYCODE_DPAD_UP);
        keyCodes.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
        keyCodes.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
        keyCodes.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
        keyCodes.put("volumeUp", KeyEvent.KEYCODE_VOLUME_UP);
        keyCodes.put("volumeDown", KeyEvent.KEYCODE_VOLUME_DOWN);
        keyCodes.put("power", KeyEvent.KEYCODE_POWER);
        keyCodes.put("notifications", KeyEvent.KEYCODE_NOTIFICATION);
        keyCodes.put("quickSettings", -2);
    }

    public KeyEventHandler(String name) {
        super(name);
    }

    @Override
    public final boolean execute(CommandRequest request) {
        Command command = (Command) request.payload;
        assertArgCount(command, 1);
        Integer code;
        if (command.getType(0) == 2) {
            code = command.getInt(0);
        } else {
            code = (Integer) keyCodes.get(command.requireString(0));
            if (code == null) {
                lastError = "Unknown key: " + command.requireString(0);
                return false;
            }
        }
        boolean done;
        if (SocketServer.isATS()) {
            AccessibilityService service = SocketServer.getLauncherObject().getAccessibilityService();
            switch (code) {
                case KeyEvent.KEYCODE_BACK: done = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK); break;
                case KeyEvent.KEYCODE_HOME: done = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME); break;
                case KeyEvent.KEYCODE_APP_SWITCH: done = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS); break;
                case KeyEvent.KEYCODE_NOTIFICATION: done = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS); break;
                case -2: done = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS); break;
                case KeyEvent.KEYCODE_POWER: done = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG); break;
                case KeyEvent.KEYCODE_ENTER: {
                    AccessibilityNodeInfo root = DeviceHelper.getActiveRootNode();
                    AccessibilityNodeInfo focused = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                    if (focused == null || Build.VERSION.SDK_INT < 30) {
                        lastError = "No focused input field";
                        return false;
                    }
                    done = focused.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
                    break;
                }
                default:
                    lastError = "Key " + code + " is not available in ATS mode";
                    return false;
            }
        } else {
            done = code >= 0 && DeviceHelper.getUiDevice().pressKeyCode(code);
        }
        putKeyed(params, null, done);
        return true;
    }
}
