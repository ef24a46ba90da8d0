package scroll;

import android.os.SystemClock;

import java.util.List;

import app.accessibility2.NodeCollector;
import app.accessibility2.Selector2;
import app.accessibility2.Settings2;
import app.apps.AppControl;
import app.apps.Command;
import common.CommandRequest;

/**
 * openApp/restartApp/closeApp(label or package) and listAppMappings([label]) through AppControl's
 * label index. restartApp waits for the app to render (restartApp:detectGfx) until its windows
 * hold restartApp:gfx:minNode nodes, polling every restartApp:gfx:intervalTime ms for at most
 * restartApp:gfx:stopTime seconds.
 */
public final class AppCommand extends Action {
    public static boolean waitForRendering = true;

    public AppCommand(String[] names) {
        super(names);
    }

    @Override
    public final boolean execute(CommandRequest request) {
        Command command = (Command) request.payload;
        String name = command.name;
        if (name.equals("listAppMappings")) {
            assertArgRange(command, 0, 1);
            if (command.getArgumentCount() == 0) {
                putRetval(params, AppControl.listInstalledApps());
                return true;
            }
            List packages = find(command.requireString(0));
            if (packages == null) {
                return false;
            }
            putKeyed(params, null, packages);
            return true;
        }
        assertArgCount(command, 1);
        List packages = find(command.requireString(0));
        if (packages == null) {
            return false;
        }
        String pkg = (String) packages.get(0);
        UiHelper.startTimeout();
        try {
            boolean done;
            if (name.equals("openApp")) {
                done = AppControl.launchApp(pkg);
            } else {
                done = AppControl.forceStop(pkg);
                if (name.equals("restartApp")) {
                    done = AppControl.launchApp(pkg);
                    waitForRendering = (Boolean) Settings2.getEntry("restartApp:detectGfx").second;
                    if (done && waitForRendering) {
                        waitRendered();
                    }
                }
            }
            if (!done) {
                lastError = "Cannot " + (name.equals("closeApp") ? "stop " : "start ") + pkg;
                return false;
            }
            putKeyed(params, null, true);
            return true;
        } catch (Exception e) {
            lastError = e.toString();
            return false;
        } finally {
            UiHelper.stopTimeout();
        }
    }

    private static List find(String label) {
        AppControl.ensureIndex();
        List packages = AppControl.findPackagesByName(label);
        if (packages == null || packages.isEmpty()) {
            lastError = "Cannot find app: " + label;
            return null;
        }
        return packages;
    }

    private static void waitRendered() {
        int minNode = (Integer) Settings2.getEntry("restartApp:gfx:minNode").second;
        int interval = (Integer) Settings2.getEntry("restartApp:gfx:intervalTime").second;
        long deadline = SystemClock.uptimeMillis() + 1000L * (Integer) Settings2.getEntry("restartApp:gfx:stopTime").second;
        while (SystemClock.uptimeMillis() < deadline) {
            NodeCollector collector = new NodeCollector(0);
            if (Selector2.collectNodes(collector, null) >= minNode) {
                return;
            }
            SystemClock.sleep(interval);
        }
    }
}
