package scroll;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;

import com.lornevan.uiautomator.bootstrap.SocketServer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.accessibility2.DeviceHelper;
import app.accessibility2.UiNode;
import app.apps.Command;
import app.config.RuntimeConfig;
import common.CommandRequest;

/**
 * saveImage([query,] [file name]): saves a PNG of the screen, or of the node's bounds when a query
 * is given, and returns its path; saveImageSettings(folderMode[, folder]): 0 saves into the
 * folder, 1 into a dated subfolder of it; saveImageInfo(): folder, mode and last file.
 */
public final class ScreenshotCommand extends Action {
    public static int folderMode = 0;
    public static String folder = "/sdcard/Pictures/Screenshots";
    public static String lastFile;

    public ScreenshotCommand(String[] names) {
        super(names);
    }

    @Override
    public final boolean execute(CommandRequest request) {
        Command command = (Command) request.payload;
        try {
            switch (command.name) {
                case "saveImageSettings":
                    assertArgRange(command, 1, 2);
                    int mode = command.getInt(0);
                    if (mode != 0 && mode != 1) {
                        lastError = "Folder mode must be 0 or 1";
                        return false;
                    }
                    folderMode = mode;
                    if (command.getArgumentCount() == 2) {
                        folder = command.requireString(1);
                    }
                    putTrue(params);
                    return true;
                case "saveImageInfo":
                    assertArgCount(command, 0);
                    putKeyed(params, null, new JSONObject().put("folder", folder).put("folderMode", folderMode)
                            .put("lastFile", lastFile == null ? JSONObject.NULL : lastFile));
                    return true;
                default:
                    return saveImage(command);
            }
        } catch (JSONException e) {
            lastError = e.toString();
            return false;
        }
    }

    private boolean saveImage(Command command) {
        assertArgRange(command, 0, 2);
        Rect crop = null;
        if (command.getArgumentCount() > 0 && command.getType(0) == 1) {
            String query = command.requireString(0);
            if (app.accessibility2.AppFinder.find(app.accessibility2.AppFinder.parseQuery(query)[1].toString(), Boolean.TRUE) != null) {
                crop = ((UiNode) resolveNodes(0, currentContext, query).get(0)).getBounds();
                command.removeArgument(0);
            }
        }
        assertArgRange(command, 0, 1);
        String fileName = command.getArgumentCount() == 1 ? command.requireString(0)
                : "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".png";
        if (!fileName.matches("[\\w.\\-]+")) {
            lastError = "Invalid file name";
            return false;
        }
        Bitmap bitmap = takeScreenshot();
        if (bitmap == null) {
            return false;
        }
        if (crop != null && crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            bitmap = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        }
        String dir = folderMode == 1 ? folder + "/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) : folder;
        File file = new File(RuntimeConfig.path(dir), fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            lastError = "Cannot save image: " + e;
            return false;
        }
        lastFile = dir + "/" + fileName;
        putValue(params, "path", lastFile);
        return true;
    }

    private static Bitmap takeScreenshot() {
        if (!SocketServer.isATS()) {
            Bitmap bitmap = DeviceHelper.uiAutomation.takeScreenshot();
            if (bitmap == null) {
                lastError = "Cannot take screenshot";
            }
            return bitmap;
        }
        if (Build.VERSION.SDK_INT < 30) {
            lastError = "Screenshots in ATS mode need API 30";
            return null;
        }
        AccessibilityService service = SocketServer.getLauncherObject().getAccessibilityService();
        final Bitmap[] shot = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        service.takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new AccessibilityService.TakeScreenshotCallback() {
            @Override
            public void onSuccess(AccessibilityService.ScreenshotResult result) {
                Bitmap hardware = Bitmap.wrapHardwareBuffer(result.getHardwareBuffer(), result.getColorSpace());
                shot[0] = hardware == null ? null : hardware.copy(Bitmap.Config.ARGB_8888, false);
                done.countDown();
            }

            @Override
            public void onFailure(int errorCode) {
                lastError = "Screenshot failed: " + errorCode;
                done.countDown();
            }
        });
        try {
            if (!done.await(3, TimeUnit.SECONDS)) {
                lastError = "Screenshot timed out";
            }
        } catch (InterruptedException e) {
            lastError = "Screenshot interrupted";
        }
        return shot[0];
    }
}
