package scroll;

import com.lornevan.uiautomator.bootstrap.Logger;
import com.lornevan.uiautomator.bootstrap.SocketServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import app.accessibility2.DeviceHelper;

/**
 * Runs a shell command for the script engine: through UiDevice (shell uid) in instrumentation
 * mode, as a child process of the app in ATS mode.
 */
public final class ShellCommands {
    public static String lastError = "";

    /** The command's output, or null with lastError when it cannot run or outlasts timeoutMs. */
    public static String runShell(String command, long timeoutMs) {
        try {
            if (!SocketServer.isATS()) {
                return DeviceHelper.getUiDevice().executeShellCommand(command);
            }
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            long deadline = System.currentTimeMillis() + timeoutMs;
            byte[] buf = new byte[4096];
            while (true) {
                while (in.available() > 0) {
                    int n = in.read(buf);
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
                if (process.waitFor(20, TimeUnit.MILLISECONDS)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    break;
                }
                if (System.currentTimeMillis() > deadline) {
                    process.destroy();
                    lastError = "Timeout running: " + command;
                    return null;
                }
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            lastError = "Error running " + command + ": " + e;
            Logger.debug(lastError);
            return null;
        }
    }
}
