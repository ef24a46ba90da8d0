package app.device;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;

import app.callback.CaptureCallback;
import app.model.Packet;
import projection.ProjectionServerConnection;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Takes one screenshot for the AAI's request 11 through the MediaProjection the user granted, and
 * hands it to the callback as JPEG (image format 1). Without a projection, or when no frame comes,
 * the callback gets format 0 and no bytes, so the request is answered either way.
 */
public final class ScreenCapture extends Thread {
    public final MaApplication app;
    public final Packet request;
    public final CaptureCallback callback;

    public ScreenCapture(MaApplication app, Packet request, CaptureCallback callback) {
        this.app = app;
        this.request = request;
        this.callback = callback;
        setName("screen capture");
        setDaemon(true);
    }

    public final void start2() {
        start();
    }

    @Override
    public final void run() {
        byte[] data = null;
        try {
            data = capture();
        } catch (Exception e) {
            Log.e("ScreenCapture", "capture:", e);
        }
        callback.outputData(data == null ? 0 : 1, request, data);
    }

    private byte[] capture() throws InterruptedException {
        MediaProjection projection = ProjectionServerConnection.getInstance(null).mediaProjection;
        if (projection == null) {
            Log.w("ScreenCapture", "no media projection.");
            return null;
        }
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        VirtualDisplay display = projection.createVirtualDisplay("screen-capture", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        try {
            for (int i = 0; i < 40; i++) {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    try {
                        Image.Plane plane = image.getPlanes()[0];
                        ByteBuffer buffer = plane.getBuffer();
                        int pixelStride = plane.getPixelStride();
                        int rowWidth = plane.getRowStride() / pixelStride;
                        Bitmap padded = Bitmap.createBitmap(rowWidth, image.getHeight(), Bitmap.Config.ARGB_8888);
                        padded.copyPixelsFromBuffer(buffer);
                        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        return out.toByteArray();
                    } finally {
                        image.close();
                    }
                }
                Thread.sleep(50);
            }
            return null;
        } finally {
            display.release();
            reader.close();
        }
    }
}
