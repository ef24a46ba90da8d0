/*
 * Owns the opened camera for a scanning screen. openDriver opens and configures the camera and
 * attaches the preview surface. getFramingRect and getFramingRectInPreview compute the scan box in
 * screen and in preview coordinates and cache both. requestPreviewFrame hands the next preview
 * frame to a decode listener, and setTorch switches the flash. The rectangles come from
 * resolutions held by configManager, so they stay null until a camera is open and those
 * resolutions exist. All methods synchronize on the instance. closeDriver releases the camera and
 * clears both cached rectangles.
 */
package app.capture;

import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import app.accessibility2.TextLengthCheck;
import app.camera.util.AppUtil;

import com.lornevan.totalcontrol.R;

import java.io.IOException;

public final class CameraManager {
    /**
     * Supplies screenResolution and cameraResolution, and applies the desired parameters and torch
     * settings to the camera.
     */
    public final AssertionException configManager;
    public TextLengthCheck camera;
    public AutoFocusManager autoFocusManager;
    public Rect framingRect;
    public Rect framingRectInPreview;
    /**
     * Set on the first openDriver, so initFromCameraParameters runs once per instance; closeDriver
     * leaves it set.
     */
    public boolean previewing;
    /**
     * requestPreviewFrame registers a callback only while this is true.
     */
    public boolean previewActive;
    /**
     * One callback object reused for every frame request; each request overwrites its listener and
     * message.
     */
    public final AccessibilityListener previewCallback;

    public CameraManager(Application app, boolean flag) {
        this.configManager = new AssertionException(app, flag);
        this.previewCallback = new AccessibilityListener(this.configManager);
    }

    public final synchronized void closeDriver() {
        if (camera != null) {
            camera.device.release();
            camera = null;
            // Clearing the cached rectangles makes them be recomputed from current resolutions
            // after the next openDriver.
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    /**
     * Centres a box five eighths of the screen in each dimension, clamped to 240..1200 pixels wide
     * and 240..675 high, and caches it. It returns null while there is no camera or no screen
     * resolution.
     */
    public final synchronized Rect getFramingRect() {
        Rect rect;
        int width;
        int height;
        int leftOffset;
        int topOffset;
        if (framingRect == null) {
            if (camera == null) {
                rect = null;
            } else {
                Point screenResolution = configManager.screenResolution;
                if (screenResolution == null) {
                    rect = null;
                } else {
                    int width2 = screenResolution.x;
                    // For a 1080x1920 screen, the width is 1080*5/8 = 675 and the height 1920*5/8
                    // = 1200, clamped to 675. That gives a 675x675 box at left (1080-675)/2 = 202
                    // and top (1920-675)/2 = 622.
                    width = (width2 * 5) / 8;
                    if (width < 240) {
                        width = 240;
                    } else if (width > 1200) {
                        width = 1200;
                    }
                    int height2 = screenResolution.y;
                    height = (height2 * 5) / 8;
                    if (height < 240) {
                        height = 240;
                    } else if (height > 675) {
                        height = 675;
                    }
                    leftOffset = (width2 - width) / 2;
                    topOffset = (height2 - height) / 2;
                    framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
                    rect = framingRect;
                }
            }
        } else {
            rect = framingRect;
        }
        return rect;
    }

    /**
     * Scales each edge of the screen box by the camera-to-screen resolution ratio and caches the
     * result. Working on a new Rect copy leaves the cached screen box unchanged.
     */
    public final synchronized Rect getFramingRectInPreview() {
        Rect rect;
        int width;
        int height;
        if (this.framingRectInPreview == null) {
            Rect framingRect2 = getFramingRect();
            if (framingRect2 == null) {
                rect = null;
            } else {
                rect = new Rect(framingRect2);
                AssertionException configManager2 = this.configManager;
                Point cameraResolution = configManager2.cameraResolution;
                Point screenResolution = configManager2.screenResolution;
                if (cameraResolution == null || screenResolution == null) {
                    // framingRectInPreview stays unset, so a later call can retry once both
                    // resolutions are known.
                    rect = null;
                } else {
                    width = screenResolution.x;
                    height = screenResolution.y;
                    // On a portrait screen, screen x is scaled by the camera's y and screen y by
                    // the camera's x. With a 1080x1920 screen and a 1280x720 camera, left 202
                    // becomes 202*720/1080 = 134 and top 622 becomes 622*1280/1920 = 414.
                    if (width < height) {
                        rect.left = (rect.left * cameraResolution.y) / width;
                        rect.right = (rect.right * cameraResolution.y) / width;
                        rect.top = (rect.top * cameraResolution.x) / height;
                        rect.bottom = (rect.bottom * cameraResolution.x) / height;
                    } else {
                        rect.left = (rect.left * cameraResolution.x) / width;
                        rect.right = (rect.right * cameraResolution.x) / width;
                        rect.top = (rect.top * cameraResolution.y) / height;
                        rect.bottom = (rect.bottom * cameraResolution.y) / height;
                    }
                    this.framingRectInPreview = rect;
                }
            }
        } else {
            rect = this.framingRectInPreview;
        }
        return rect;
    }

    /**
     * Opens the camera on first use and throws IOException if none can be opened. It then applies
     * the desired parameters and attaches the preview surface, which is done on every call.
     */
    public final synchronized void openDriver(SurfaceHolder holder) throws IOException {
        TextLengthCheck theCamera = this.camera;
        if (theCamera == null) {
            theCamera = AppUtil.openCamera();
            if (theCamera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
            this.camera = theCamera;
        }
        if (!this.previewing) {
            this.previewing = true;
            this.configManager.initFromCameraParameters(theCamera);
        }
        Camera cameraObject = theCamera.device;
        Camera.Parameters parameters = cameraObject.getParameters();
        // Saves the current parameters as a string so they can be restored if applying the desired
        // ones throws.
        String parametersFlattened = parameters == null ? null : parameters.flatten();
        try {
            this.configManager.setDesiredCameraParameters(theCamera, false);
        } catch (RuntimeException re) {
            // The retry path restores the saved parameters and then applies the desired ones again
            // with the flag true. A second failure is swallowed, and the preview surface is still
            // attached.
            if (parametersFlattened != null) {
                parameters = cameraObject.getParameters();
                parameters.unflatten(parametersFlattened);
                try {
                    cameraObject.setParameters(parameters);
                    this.configManager.setDesiredCameraParameters(theCamera, true);
                } catch (RuntimeException re2) {
                }
            }
        }
        cameraObject.setPreviewDisplay(holder);
    }

    /**
     * Registers previewCallback for a single frame, tagged with the decode message id. Nothing
     * happens without an open camera and an active preview.
     */
    public final synchronized void requestPreviewFrame(DecodeResultListener callback) {
        TextLengthCheck theCamera = this.camera;
        if (theCamera != null && this.previewActive) {
            AccessibilityListener previewCallback2 = this.previewCallback;
            previewCallback2.decodeListener = callback;
            previewCallback2.decodeMessage = R.id.decode;
            theCamera.device.setOneShotPreviewCallback(previewCallback2);
        }
    }

    /**
     * Treats flash modes on and torch as lit, and a missing parameter set or flash mode as off.
     * Parameters are changed only when the wanted state differs.
     */
    public final synchronized void setTorch(boolean newSetting) {
        boolean currentSetting;
        String flashMode;
        if (camera != null) {
            Camera.Parameters parameters = camera.device.getParameters();
            if (parameters == null) {
                currentSetting = false;
            } else {
                flashMode = parameters.getFlashMode();
                if (flashMode == null) {
                    currentSetting = false;
                } else {
                    currentSetting = Camera.Parameters.FLASH_MODE_ON.equals(flashMode) || Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode);
                }
            }
            if (newSetting != currentSetting) {
                // Any running autofocus is stopped before the parameters change and a new manager
                // is made afterwards, so no autofocus request is in flight during setParameters.
                // If no manager existed before, none is created.
                boolean wasAutoFocusManager = autoFocusManager != null;
                if (wasAutoFocusManager) {
                    autoFocusManager.stop();
                    autoFocusManager = null;
                }
                AssertionException assertionException = this.configManager;
                Camera theCamera = this.camera.device;
                Camera.Parameters parameters2 = theCamera.getParameters();
                assertionException.setTorch(parameters2, newSetting, false);
                theCamera.setParameters(parameters2);
                if (wasAutoFocusManager) {
                    // The constructor already starts focusing, so the explicit call only issues a
                    // request if the constructor's attempt did not set focusing.
                    autoFocusManager = new AutoFocusManager(this.camera.device);
                    autoFocusManager.startAutoFocus();
                }
            }
        }
    }
}
