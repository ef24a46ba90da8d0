package projection;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns each RGBA frame from the ImageReader into a JPEG in captureStream. It copies the JPEG into
 * sendStream only when that buffer is empty, so a frame that arrives while the previous one is
 * still unsent is dropped.
 */
public final class ProjectionImageListener implements ImageReader.OnImageAvailableListener {

    public final ScreenProjector screenProjector;

    public ProjectionImageListener(ScreenProjector screenProjector) {
        this.screenProjector = screenProjector;
    }

    /**
     * 有图像数据时被调用
     *
     * @param reader   reader
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        // Checked before taking the lock so frames that arrive after a stop return at once.
        if (screenProjector.released) {
            return;
        }
        // The whole frame is handled under this lock. releaseLocked takes the same lock before it
        // closes the reader, so it cannot run mid-conversion; a flag of 0 means the reader is
        // already released.
        synchronized (screenProjector.imageReaderLock){
            if (screenProjector.imageReaderLock[0] == 0) {
                Log.w("ProjectionJPG", "lockImageReader is closed!");
                return;
            }
            Image img = reader.acquireNextImage();
            if (img == null) {
                return;
            }
            int width = img.getWidth();
            int height = img.getHeight();
            ByteBuffer buffer = img.getPlanes()[0].getBuffer();
            //每个像素的间距
            int pixelStride = img.getPlanes()[0].getPixelStride();
            //总的间距
            int rowStride = img.getPlanes()[0].getRowStride();
            // Rows can carry padding beyond width pixels. Example: width 720, pixelStride 4,
            // rowStride 2944 gives rowPadding 64 and widthb 736. The bitmap is made that wide so
            // copyPixelsFromBuffer takes whole padded rows, and the JPEG keeps the extra columns.
            int rowPadding = rowStride - pixelStride * width;
            int widthb = width + rowPadding / pixelStride;
            long t = 0;
            // Only the first five frames after each bindImageReader are timed; t stays 0 for the
            // rest, which turns the log off.
            if (screenProjector.sendCount < 5) {
                t = System.currentTimeMillis();
                screenProjector.sendCount++;
            }

            ByteArrayOutputStream captureStream = screenProjector.captureStream;

            if (captureStream == null ) {
                Log.w("ProjectionJPG", "Cannot send jpg data: byteArrayOutputStream  " + screenProjector.captureStream);
                img.close();
                return;
            }

            captureStream.reset();

            // The bitmap is reused across frames. bindImageReader recycles it, so a new capture
            // size gets a fresh bitmap here.
            if (screenProjector.bitmapConvert == null || screenProjector.bitmapConvert.isRecycled()) {
                screenProjector.bitmapConvert = Bitmap.createBitmap(widthb, height, Bitmap.Config.ARGB_8888);
            }
            screenProjector.bitmapConvert.copyPixelsFromBuffer(buffer);

            screenProjector.bitmapConvert.compress(Bitmap.CompressFormat.JPEG, screenProjector.imgQuality, captureStream);
            if (t != 0 && screenProjector.frameHeader !=null){
                Log.i("ProjectionJPG", "bitmap compress time " + (System.currentTimeMillis() - t)
                        +". imgQuality " + screenProjector.imgQuality
                        +", bitmapConvert width*Height " + screenProjector.bitmapConvert.getWidth() + "*" + screenProjector.bitmapConvert.getHeight()
                        + ", videoframeheader.width*videoframeheader.height" + screenProjector.frameHeader.videoWidth + "*" + screenProjector.frameHeader.videoHeight
                        + ", size " + captureStream.size() + ".");
            }
            ByteArrayOutputStream sendStream = screenProjector.sendStream;
            // An empty sendStream means the sender has taken the previous frame, so at most one
            // frame waits at a time.
            if (sendStream !=null && captureStream != null &&sendStream.size() == 0) {
                try{
                    sendStream.write(captureStream.toByteArray());
                    synchronized(screenProjector.notifyLock) {
                        screenProjector.notifyLock.notifyAll();
                    }
                }catch (IOException e){
                    Log.e("ProjectionJPG", "byteArrayOutputStreamForSend write:", e);
                }

            } else {
                if ( sendStream !=null && captureStream != null) {
                    //发送速度不够时丢弃当前帧
                    Log.e("ProjectionJPG", "socket stream block " + screenProjector.sendStream.size() + "!");
                }else {
                    Log.e("ProjectionJPG", "Cannot send jpg data: byteArrayOutputStreamForSend " + screenProjector.sendStream + ", byteArrayOutputStream  " + screenProjector.captureStream);
                }
                // Waiters are woken even when the frame is dropped.
                synchronized(screenProjector.notifyLock) {
                    screenProjector.notifyLock.notifyAll();
                }
            }
            try {
                // Each acquired image must be closed; the reader holds at most five, and
                // acquireNextImage fails once all are held.
                img.close();
                buffer.clear();
            } catch (Exception e) {
                Log.e("ProjectionJPG", "clear tmp object:", e);
            }
        }
    }
}
