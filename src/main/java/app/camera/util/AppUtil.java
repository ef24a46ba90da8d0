/*
 * Groups static helpers for binomial counting, recursive file and directory copying, overlay
 * window parameters, opening a back-facing camera, tooltips and failure values, beside an abstract
 * onStart/onStop lifecycle for subclasses. countArrangements builds every count it adds or
 * subtracts from combinations. copyDirectory recurses into subdirectories, hands each plain file
 * to copyFile and stops at the first failure. wrapFailure and throwIfFailure form a pair: a
 * throwable stored by the first is thrown again, unchecked and as its own type, by the second
 * through sneakyThrow. The class declares no fields, so its static methods share no state.
 */
package app.camera.util;

import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.TooltipCompat;

import app.accessibility2.TextLengthCheck;
import app.locale.Strings;
import checks.NullChecks;
import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;
import file.FileUtils;
import text.PathBuilder;
import result.FailedResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class AppUtil {
    // Binomial coefficient C(n, m), dividing while multiplying to keep the values small.
    public static int combinations(int n, int m) {

        int k;
        int i;
        int c;


        // The swap leaves k as the smaller of m and n - m, so the first loop multiplies only k
        // factors, n down to m + 1. Each division is exact because a product of i consecutive
        // integers is divisible by i!. Example C(5,2): k=2, m=3; c becomes 5/1=5, then 20/2=10.
        // Results stay exact only while each running product fits in an int.
        k = n - m;
        if(k > m) {
            int t = k;
            k = m;
            m = t;
        }
        c = 1;
        i = 1;
        while (n > m) {
            c *= n;

            if (i <= k) {
                c /= i;
                i += 1;
            }
            n -= 1;
        }

        while (i <= k) {
            c /= i;
            i += 1;
        }
        return c;
    }

    public static boolean copyDirectory(String sourceDir, String targetDir) {
        String s = "=== FileCopyUtil ===";
        File sourceFile = new File(sourceDir);
        File targetFile;
        // Only a target inside the source (docs/sub, not the sibling docs2) is refused, since
        // copying would then descend into its own output.
        if (!sourceFile.exists() || sourceDir.equals(targetDir)
            || (targetDir + File.separator).startsWith(sourceDir.endsWith(File.separator) ? sourceDir : sourceDir + File.separator)) {
            return false;
        }

        // The trailing separator lets child paths be appended directly below.
        if (!targetDir.endsWith(File.separator))
            targetDir = Strings.concat(targetDir, File.separator);

        targetFile = new File(targetDir);
        if (!targetFile.exists()) {
            if (!targetFile.mkdirs()) {
                Log.e(s, "makdir faild ");
                return false;
            }
        }
        boolean copySuccessed = true;
        File[] srcFiles = sourceFile.listFiles();
        if (srcFiles != null) {
            int l = srcFiles.length;
            for (int i = 0; i < l; i++) {
                if (srcFiles[i].isFile()) {
                    targetFile = new File(PathBuilder.of(targetDir).append(srcFiles[i].getName()).toString());
                    // autoCreate is true, so an existing target file is deleted before it is
                    // rewritten.
                    copySuccessed = copyFile(srcFiles[i].getAbsolutePath(), targetFile.getAbsolutePath(), true);
                    if (!copySuccessed)
                        break;
                } else if (srcFiles[i].isDirectory()) {
                    copySuccessed = copyDirectory(srcFiles[i].getAbsolutePath(), PathBuilder.of(targetDir).append(srcFiles[i].getName()).toString());
                    if (!copySuccessed)
                        break;
                }
            }
        }

        if (!copySuccessed) {
            return false;
        }

        return true;
    }

    public static boolean copyFile(String srcFile, String descFile, boolean autoCreate) {
        String s = "=== FileCopyUtil ===";
        File sourFile = new File(srcFile);
        if (!sourFile.exists() || srcFile.equals(descFile))
            return false;

        File tarFile = new File(descFile);
        if (tarFile.exists()) {
            // With autoCreate the existing target is removed first; otherwise it is overwritten.
            if (autoCreate) {
                if (!FileUtils.deleteFile(descFile)) {
                    return false;
                }
            }
        } else {
            // Missing parent directories are created so the output stream can open.
            if (!tarFile.getParentFile().exists() && !tarFile.getParentFile().mkdirs()) {
                return false;
            }
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(sourFile);
            fos = new FileOutputStream(tarFile);

            // Copies in 1 KB chunks and writes only the i bytes each read returned.
            byte[] b = new byte[1024];

            int i;
            while ((i = fis.read(b)) != -1) {
                fos.write(b, 0, i);
            }
            // The finally block still closes both streams before this true reaches the caller; a
            // close error is only printed and does not change the result.
            return true;
        } catch (FileNotFoundException e) {
            // A missing or unopenable file fails without logging.
        } catch (IOException e) {
            Log.e(s, "copyFile:", e);
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }



    /**
     * The returned value carries the throwable until throwIfFailure rethrows it.
     */
    public static final FailedResult wrapFailure(Throwable exception) {
        NullChecks.checkNotNull(exception, "exception");
        return new FailedResult(exception);
    }




    public abstract void onStart();

    public abstract void onStop();

    /**
     * Subclasses that do not override this report themselves disabled.
     */
    public boolean isEnabled() {
        return false;
    }

    public void onPause() {
    }
    public static WindowManager.LayoutParams createOverlayParams(RenderSurfaceActivity activity, boolean showStopImage) {

        WindowManager.LayoutParams overlayWindowParams = new WindowManager.LayoutParams();
        overlayWindowParams.flags = 262696;

        // The flag value is replaced, not combined, when showStopImage is set.
        if(showStopImage) {
            overlayWindowParams.flags = 262688;
        }

        overlayWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        overlayWindowParams.format = 1;
        overlayWindowParams.width = -2;
        overlayWindowParams.height = -2;
        overlayWindowParams.gravity = 51;

        return overlayWindowParams;

    }
    // For each element, adds the number of width patterns that have a smaller width at that position.
    public static int countArrangements(int[] ints, int i, boolean property) {

        // total starts as the sum of all elements and shrinks as each position is passed. An array
        // of zero or one element skips the outer loop and yields 0.
        int total = 0;
        int j;
        for(int k : ints) {
            total += k;
        }


        int result = 0;
        int mask = 0;
        j = ints.length;

        // The last position is never varied; its value is fixed by the remaining total.
        for (int pos = 0; pos < j - 1; pos++) {
            int bit = 1 << pos;
            // This bit stays set only while width is 1 and is cleared after each width tried; it
            // also stays set for an element of 1 or less, whose inner loop never runs. So the
            // property subtraction applies only when every bit is clear.
            mask |= bit;
            int width = 1;
            while (width < ints[pos]) {
                int t = total - width;
                int m = j - pos;
                int count = combinations(t - 1, m - 2);
                if (property && mask == 0 && t - (m - 1) >= m - 1) {

                    count -= combinations(t - m, m - 2);

                }
                if (m - 1 > 1) {
                    int sum = 0;
                    // Removes patterns in which some remaining element would exceed i, weighted by
                    // the positions that could hold it.
                    for (int n = t - (m - 2); n > i; n--) {
                        sum += combinations(t - n - 1, m - 3);
                    }
                    count -= (j - pos - 1) * sum;
                } else if (t > i) {
                    count--;
                }
                result += count;
                width++;
                mask &= ~bit;
            }
            // When ints[pos] is at least 1, width ends equal to it, so the remaining total drops
            // by the actual element.
            total -= width;
        }
        return result;
    }
    public static TextLengthCheck openCamera() {

        int cameraCount = Camera.getNumberOfCameras();

        // No camera on the device yields null instead of a TextLengthCheck.
        if (cameraCount == 0) {
            return null;
        }


        Camera camera;
        int cameraId;
        Camera.CameraInfo cameraInfo = null;

        for (cameraId = 0; cameraId < cameraCount; cameraId++) {

            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);

            // Camera facings by CameraInfo.facing (0 back, 1 front): 1 = back, 2 = front.
            int[] facingArray = {1, 2};
            int facing = cameraInfo.facing;
            // Stops at the first back-facing camera; with none, cameraId ends equal to
            // cameraCount.
            if (facingArray[facing] == 1) {
                break;
            }
        }

        if (cameraId < cameraCount) {
            camera = Camera.open(cameraId);
        } else {
            // No matching camera: fall back to the first one.
            camera = Camera.open(0);
            cameraId = 0;
            // cameraInfo still holds the last camera scanned, so it is reloaded for camera 0.
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);

        }

        if (camera == null)
            return null;

        int[] facings = {1, 2};

        // The result bundles the chosen id, the open camera, the mapped facing and the sensor
        // orientation.
        return new TextLengthCheck(cameraId, camera, facings[cameraInfo.facing], cameraInfo.orientation);


    }
    public static void setTooltip(View signInView, CharSequence title) {
        TooltipCompat.setTooltipText(signInView, title);
    }
    public static final void throwIfFailure(Object obj) {
        if (obj instanceof FailedResult) {
            // sneakyThrow always throws itself; the throw here only satisfies the compiler.
            throw sneakyThrow(((FailedResult) obj).exception);
        }
    }
    // Retries while the field still holds the expected value.
    public static boolean compareAndSetField(AtomicReferenceFieldUpdater updater, Object target , Object jobNode, Object list) {
        do {
            if (updater.compareAndSet(target, jobNode, list)) {
                return true;
            }
        } while (updater.get(target) == jobNode || updater.get(target) == jobNode);
        // Reached once the field holds a value other than jobNode, meaning another writer changed
        // it.
        return false;
    }

    // Throws any Throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable, checked or not, propagates
        // unchanged without a throws clause.
        throw (T) thrown;
    }


}
