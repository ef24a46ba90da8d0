package projection;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;

import app.comm.SharedMemoryTransmitter;
import app.comm.TaskThread;
import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.device.PhoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding all capture state. The image listener, the sender thread and the main handler
 * share these public fields. The one-element byte arrays serve as monitors.
 */
public final class ScreenProjector {

    public static ScreenProjector instance;
    public final MaApplication application;

    public int screenDensity;
    public int screenWidth;
    public int screenHeight;

    public final VideoFrameHeader frameHeader;

    public Surface surface;
    public int targetWidth = 720;
    public int targetHeight = 1280;

    public ByteArrayOutputStream captureStream;
    public Bitmap bitmapConvert;
    public ByteArrayOutputStream sendStream;

    public int resultCode;
    public Intent projectionIntent;
    public MediaProjection mediaProjection;
    public MediaProjectionManager projectionManager;
    public TaskThread sendMsgThread;
    public Handler handler;
    public HandlerThread handlerThread;

    public ImageReader imageReader = null;
    public int imgQuality = 80;

    //发送的socket
    public Socket socketClient = null;
    public OutputStream outputStream = null;

    public boolean released = false;
    /**
     * sendResumeSuspendData builds a 52-byte header here and copies it into the front of dataBuf,
     * which holds 8,000,000 bytes.
     */
    public final byte[] headerBuf = new byte[52];
    public final byte[] dataBuf = new byte[8000000];
    public JSONObject lastJson = null;
    public final byte[] startLock = new byte[]{00};
    /**
     * Also a flag: 1 while the reader may be used, 0 after releaseLocked. The image listener
     * returns early on 0.
     */
    public final byte[] imageReaderLock = new byte[]{1};
    public boolean restartProjection = false;
    //开始发送次数，用于计算编码时间
    public int sendCount = 0;
    public final byte[] releaseLock = new byte[]{00};

    public final androidx.appcompat.app.d_2 mainHandler;

    public final byte[] notifyLock = new byte[]{1};
    public final byte[] sendLock = new byte[]{0};

    public ProjectionServerConnection session;
    public int dataNumber = 0;//记录数据队列的数据个数

    public int errorTimes = 0;

    public ScreenProjector(MaApplication application) {
        this.application = application;
        this.screenDensity = DeviceUtil.getDensityDpi(application);
        this.screenWidth = DeviceUtil.getScreenWidth(application);
        this.screenHeight = DeviceUtil.getScreenHeight(application);
        this.frameHeader = new VideoFrameHeader();
        this.mainHandler = new androidx.appcompat.app.d_2(this, Looper.getMainLooper(),2);
    }

    /**
     * Synchronized so that two threads cannot create two instances; the application passed on
     * later calls is ignored.
     */
    public static synchronized ScreenProjector getInstance(MaApplication application) {
        if (null == instance) {
            instance = new ScreenProjector(application);
        }
        return instance;
    }

    /**
     * 绑定ImageReader
     *
     * @param width        宽
     * @param height       高
     */
    public void bindImageReader(int width, int height) {
        Log.i("ProjectionJPG", "bindImageReader width*height: " + width + "*" + height + ", sendMsgThread " + this.sendMsgThread);

        // A new sender thread starts only when none is alive; a thread marked stopped by
        // releaseLocked counts as gone.
        if (this.sendMsgThread == null || !this.sendMsgThread.isAlive() || this.sendMsgThread.stopped) {
            Log.i("ProjectionJPG", "start thread of sendMsgThread.");
            this.sendMsgThread = new TaskThread(this);
            this.sendMsgThread.setDaemon(true);
            this.sendMsgThread.start();
        }
        Log.i("ProjectionJPG", "mImageReaderM[0]=" + this.imageReaderLock[0] + ".");
        // Re-arms the flag cleared by releaseLocked, or every frame from the new reader would be
        // skipped.
        if (this.imageReaderLock[0] == 0){
            this.imageReaderLock[0] = 1;
        }
        // A maxImages of 5 means the listener must close each image it takes.
        this.imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 5);
        this.surface = this.imageReader.getSurface();

        frameHeader.rotation = (byte) ProjectionServerConnection.getRotation2(this.application.getApplicationContext());
        frameHeader.videoWidth = width;
        frameHeader.videoHeight = height;
        frameHeader.quality = (byte) this.imgQuality;
        frameHeader.screenWidth = this.screenWidth;
        frameHeader.screenHeight = this.screenHeight;

        this.sendCount = 0;

        // Recycled but kept, so the listener sees isRecycled() and creates a bitmap of the new
        // size.
        if (this.bitmapConvert != null) {
            this.bitmapConvert.recycle();
        }

        if (this.captureStream == null) {
            this.captureStream = new ByteArrayOutputStream();
        }else {
            this.captureStream.reset();
        }

        if (this.sendStream == null) {
            this.sendStream = new ByteArrayOutputStream();
        }else {
            this.sendStream.reset();
        }

        // Registered last, after both streams exist, because the listener returns without a
        // captureStream. Callbacks run on the handler that startScreenCapture creates.
        this.imageReader.setOnImageAvailableListener(new ProjectionImageListener(this), this.handler);
        Log.i("ProjectionJPG", "bindImageReader: width*height " + width + "*" + height + ", completed.");
    }

    /**
     * 改变编码属性
     *
     * @param reqImgQuality    图片质量
     * @param req_w            截屏宽度值
     * @param restartProjection 是否重新进行截屏
     */
    public void updateAttribute(int reqImgQuality, int req_w, boolean restartProjection){
        Log.i("ProjectionJPG", "request attribute: reqImgQuality " + reqImgQuality + ", req_w " +  req_w + ", restartProjection " + restartProjection + ".");
        // Any other width falls back to 1080.
        if (req_w != 480 && req_w != 640 && req_w != 720 && req_w != 1080) {
            req_w = 1080;
        }
        int n;
        // 1088 is 1080 rounded up to a multiple of 16, used only when the screen is at least that
        // wide.
        if (req_w == 1080 &&  this.screenWidth >= 1088){
            n = 1088;
        }else{
            n = req_w;
        }
        // Height keeps the screen ratio and is aligned to 16. Example: screen 1080*2340, req_w 640
        // gives w1 1386. The candidates are hn 1392 and hi 1376. 1392 gives the closer ratio, so
        // the target is 640*1392.
        double r = (1.0 * this.screenWidth) / (this.screenHeight * 1.0);
        int w1 = (int) (req_w / r);

        //按16对齐，取更接近屏幕比例的值
        int hn = (w1 + 15) & ~15;
        int hi = w1 & ~15;

        double r2 = 1.0 * req_w / (hn * 1.0);
        double r3 = 1.0 * req_w / (hi * 1.0);

        if (r - r2 > r3 - r) {
            hn = hi;
        }
        // Swaps so that targetWidth is the smaller side; startScreenCapture swaps again for
        // rotations 1 and 3.
        if (n  > hn) {
            int temp = hn;
            hn = n;
            n = temp;
        }

        this.targetWidth = n;
        this.targetHeight = hn;

        // Values below 10 become 50; no upper bound is checked.
        if (reqImgQuality < 10){
            Log.i("ProjectionJPG", "error reqImgQuality value: " + reqImgQuality);
            this.imgQuality = 50;
        }else{
            this.imgQuality = reqImgQuality;
        }

        Log.w("ProjectionJPG", "convert attribute: imgQuality " + this.imgQuality
                +", mrequirew*mrequireh " + this.targetWidth + "*" + this.targetHeight
                + ", screenWidth*screenHeight " + this.screenWidth + "*" + this.screenHeight + ".");

        // Needs permission, either a live projection or a saved result code and intent. Without
        // it, a result of false is sent instead of restarting.
        if (this.mediaProjection != null || (this.resultCode != 0 && this.projectionIntent != null)) {
            if (restartProjection) {
                this.restartProjection = true;
                Message msg = new Message();
                msg.what = 2;
                this.mainHandler.sendMessage(msg);
            }
        }else {
            Log.w("ProjectionJPG", "Can not change projection attribute. There is not permission of projection!");
            if ( this.session != null && this.session.application != null){
                //未收到授权时,直接告知无法启动
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("result", false);
                    MaApplication.sendMessage(1028, obj.toString());
                }catch (JSONException e){
                    Log.e("ProjectionJPG", "Can not change projection attribute:", e);
                }
            }
        }
    }

    /**
     * 判断截屏是否释放
     *
     * @return boolean
     */
    public boolean isReleased() {
        Log.i("ProjectionJPG", "isReleased: mImageReaderM " + this.imageReader + ", socketClient " + this.socketClient);
        // True only with no reader and with the socket absent or shut in either direction.
        return (this.imageReader == null && (this.socketClient == null || this.socketClient.isClosed() || this.socketClient.isOutputShutdown() || this.socketClient.isInputShutdown()));
    }

    /**
     * 释放资源
     */
    public void releaseResource(boolean flag) {
        Log.i("ProjectionJPG", "release resource, wait " + flag + ".");
        this.releaseLocked();
        if (flag) {
            try {
                Log.i("ProjectionJPG", "wait 100 millisecond to image resource release.");
                // Interruption just ends the pause early.
                Thread.sleep(100);
            } catch (InterruptedException e2) {

            }
        }
        // Only the reference is dropped here; releaseAll closes the socket first.
        this.socketClient = null;
        Log.i("ProjectionJPG", "release resource, wait " + flag + ". completed.");
    }

    /**
     * 释放所有资源
     */
    public void releaseAll(){
        // Runs only while something is still held, so a repeated call does nothing. With a
        // session, the session releases the display and projection; without one, the projection is
        // stopped directly.
        synchronized(this.releaseLock) {
            if (this.socketClient != null || this.outputStream != null || this.imageReader != null) {
                Log.i("ProjectionJPG", "release all.");
                if (this.socketClient != null ) {
                    try {
                        Log.i("ProjectionJPG", "release resource: socketClient[" + this.socketClient + "].");
                        this.socketClient.close();
                    }catch (IOException e) {
                        Log.i("ProjectionJPG", "socketClient close:", e);
                    }
                }
                if (this.session != null){
                    this.session.socketClient = null;
                    this.session.unregisterConfigReceiver();
                    this.session.releaseVirtualDisplay(this.mediaProjection);
                    this.session.releaseMediaProjection();
                    this.session.setEncodeType(0, false);
                    this.session = null;
                }else if (this.mediaProjection != null) {
                    try {
                        Log.i("ProjectionJPG", "release resource: projection[" + this.mediaProjection + "].");
                        this.mediaProjection.stop();
                    }catch (Throwable t) {
                        Log.w("ProjectionJPG", "stop projection:", t);
                    }
                }
                this.mediaProjection = null;
                this.projectionManager = null;
                this.projectionIntent = null;
                this.resultCode = 0;

                this.releaseResource(false);

                this.socketClient = null;
                this.outputStream = null;
                this.restartProjection = false;

                this.session = null;
                Log.i("ProjectionJPG", "release all completed.");
            }
        }
    }

    /**
     * 资源释放并加锁
     */
    public void releaseLocked() {
        // Waits for any frame in progress, since the listener holds this lock. The handler thread
        // is quit and the flag is set to 0 before the reader closes, so a callback that is still
        // queued returns early.
        synchronized(this.imageReaderLock) {
            Log.i("ProjectionJPG", "release: lock ImageReader.");
            if (this.handlerThread != null) {
                this.handlerThread.quit();
                this.handlerThread = null;
            }
            this.imageReaderLock[0] = 0;
            try {
                if (this.imageReader != null) {
                    this.imageReader.close();
                }
            }catch (Exception e) {
                Log.e("ProjectionJPG", "release ", e);
            }finally{
                this.imageReader = null;
            }
            try {
                if (this.surface != null) {
                    this.surface.release();
                }
            }catch (Exception e) {

                Log.e("ProjectionJPG", "release mSurface:", e);
            }
            if (this.sendMsgThread != null) {
                Log.i("ProjectionJPG", "release resource: sendMsgThread[" + this.sendMsgThread + "].");
                TaskThread thread = this.sendMsgThread;
                Log.i("ProjectionJPG", "SendMsgThread exit().");
                // Marking it stopped makes bindImageReader start a fresh thread next time.
                thread.stopped = true;
                thread.interrupt();
                this.sendMsgThread = null;
            }
            if (this.captureStream != null) {
                try {
                    Log.i("ProjectionJPG", "release resource: byteArrayOutputStream.");
                    this.captureStream.close();
                }catch (IOException e) {
                    Log.e("ProjectionJPG", "close byteArrayOutputStreamForSend:", e);
                }
            }
            if (this.sendStream != null) {
                try {
                    Log.i("ProjectionJPG", "release resource: byteArrayOutputStreamForSend.");
                    this.sendStream.close();
                }catch (IOException e) {
                    Log.e("ProjectionJPG", "close byteArrayOutputStreamForSend:", e);
                }
            }
            if (this.bitmapConvert != null) {
                Log.i("ProjectionJPG", "release resource: bitmapConvert[" + this.bitmapConvert + "].");
                this.bitmapConvert.recycle();
            }
            // Nulls force bindImageReader to create new streams.
            this.bitmapConvert = null;
            this.captureStream = null;
            this.sendStream = null;
        }
    }

    /**
     * 发送消息方法
     *
     * @param msg    消息内容
     */
    public void sendHandlerMessage(Message msg) {
        if (!mainHandler.sendMessage(msg)) {
            Log.e("ProjectionJPG", "sendHandlerMessage \"" + msg + "\" failed!");
        }
    }

    public void sendResumeSuspendData(int suspend, String type){
        Log.i("ProjectionJPG", "sendResuAndSuspData: type " + type + ", suspend " + suspend + ", useThread true.");

        // Sizes are written as big-endian ints at offsets 20, 24, 28, 32, 40 and 44.
        this.headerBuf[0] = Integer.valueOf(7).byteValue();
        this.headerBuf[1] = Integer.valueOf(0).byteValue();
        this.headerBuf[5] = 4;
        this.headerBuf[8] = this.frameHeader.quality;

        byte[] width_bytes = app.accessibility.AccessibilityUtils.intToBytes(this.frameHeader.screenWidth);
        System.arraycopy(width_bytes, 0, headerBuf, 20, 4);
        byte[] height_bytes = app.accessibility.AccessibilityUtils.intToBytes(this.frameHeader.screenHeight);
        System.arraycopy(height_bytes, 0, headerBuf, 24, 4);
        width_bytes = app.accessibility.AccessibilityUtils.intToBytes(this.frameHeader.videoWidth);
        System.arraycopy(width_bytes, 0, headerBuf, 28, 4);
        height_bytes = app.accessibility.AccessibilityUtils.intToBytes(this.frameHeader.videoHeight);
        System.arraycopy(height_bytes, 0, headerBuf, 32, 4);

        byte[] header_bytes = app.accessibility.AccessibilityUtils.intToBytes(32);
        System.arraycopy(header_bytes, 0, headerBuf, 40, 4);
        this.headerBuf[10] = 3;
        this.headerBuf[11] = this.frameHeader.rotation;

        this.frameHeader.suspend = (byte)suspend;
        this.headerBuf[4] = this.frameHeader.suspend;
        header_bytes = app.accessibility.AccessibilityUtils.intToBytes(0);
        System.arraycopy(header_bytes, 0, headerBuf, 44, 4);
        // The copy into dataBuf is made after byte 4 is set, so frames carry the current suspend
        // flag; TaskThread writes bytes 44-47 per frame.
        System.arraycopy(headerBuf, 0, dataBuf, 0, 52);
        Thread thread = new Thread(new androidx.activity.ProjectorHeaderSender(suspend, 4, this, type));
        thread.setDaemon(true);
        thread.start();
        try{
            Log.i("ProjectionJPG", "wait at most 2 second for thread die.");
            // The caller blocks for at most about 2 seconds; the thread may keep running after
            // that.
            thread.join(2000);
        }catch (InterruptedException e){
            Log.e("ProjectionJPG", "Thread join:", e);
        }
        Log.i("ProjectionJPG", "sendResuAndSuspData completed. " + this.frameHeader.toString());
    }

    /**
     * 创建屏幕捕捉虚拟显示
     *
     * @param w 宽
     * @param h 高
     */
    public void setVirtualDisplay(int w, int h) {
        Log.i("ProjectionJPG", "set virtual display parameters: projection " + this.mediaProjection + ", mSurface " + this.surface + ", width " + w + ", height " + h + ", screenDensity " + this.screenDensity + ", imgQuality " + this.imgQuality + ".");
        if (this.mediaProjection == null) {
            Log.e("ProjectionJPG", "can't init virtual display, the projection is null!");
        }else {
            // Requires session to be set whenever mediaProjection is.
            session.createVirtualDisplay(mediaProjection, "jpg-screen-mirror", w, h, this.screenDensity, this.surface);

            //重启截屏后延时通知主线程
            if (restartProjection) {
                // The restart flag is consumed once, and the main thread is told 200 ms later.
                restartProjection = false;
                Message msg = new Message();
                msg.arg1 = 1;
                msg.what = 6;
                this.mainHandler.sendMessageDelayed(msg, 200);
            }
        }
    }

    /**
     * 开始截屏
     */
    public void startScreenCapture() {
        synchronized(startLock) {
            // Same permission test as updateAttribute. The projection is created only when
            // missing, while the handler thread is recreated on every start.
            if (this.mediaProjection != null || (this.resultCode != 0 && this.projectionIntent != null)) {
                this.released = false;
                if (this.projectionManager == null) {
                    this.projectionManager = (MediaProjectionManager) this.application.getSystemService("media_projection");
                }
                if (this.mediaProjection == null) {
                    Log.i("ProjectionJPG", "create projection.");
                    this.mediaProjection = this.projectionManager.getMediaProjection(this.resultCode, this.projectionIntent);
                }
                if (this.handlerThread != null) {
                    this.handlerThread.quit();
                    this.handlerThread = null;
                }
                // Must exist before bindImageReader, which registers the listener on this handler.
                this.handlerThread = new HandlerThread("SreenHandler", 10);
                this.handlerThread.start();
                this.handler = new Handler(this.handlerThread.getLooper());

                int rotation = ProjectionServerConnection.getRotation2(this.application.getApplicationContext());
                int width = this.targetWidth;
                int height = this.targetHeight;
                if (rotation == 1 || rotation == 3) {
                    //宽高对调
                    int temp = width;
                    width = height;
                    height = temp;
                }
                Log.i("ProjectionJPG", "create capture image size: " + width + "*" + height + ", rotation " + rotation + ".");

                // The reader comes before the display because the display needs its surface.
                this.bindImageReader(width, height);
                this.setVirtualDisplay(width, height);
                this.sendResumeSuspendData(0, "startScreenCapture");
            }else{
                Log.e("ProjectionJPG", "Can not be start projection screen capture!");
                this.releaseResource(true);
            }
            // Sent whether or not capture started.
            if (this.application != null) {
                ContainerActivityGroup.sendInterfaceChangeBroadcast(this.application, 4);
            }
        }
    }

    /**
     * 将数据发到socket流中
     *
     * @param len 数据长度
     * @param data   数据
     */
    public final void sendData(int len, byte[] data) throws IOException, InterruptedException {
        // sendLock serializes writers. With no socket stream, data goes to shared memory if that
        // mode is on; otherwise the call throws.
        synchronized (sendLock){
            if (outputStream == null) {
                if (this.session.remoteProjectionConnected){
                    this.errorTimes = 0;
                    while( !SharedMemoryTransmitter.getInstance().writeToData2(Arrays.copyOfRange(data, 0, len))) {
                        // Each failed attempt adds 3 and sleeps 3 ms. After 101 failures
                        // errorTimes reaches 303, so the frame is dropped after about 300 ms.
                        this.errorTimes = this.errorTimes + 3;
                        if (this.errorTimes > 300) {
                            Log.w("ProjectionJPG", "*miss data bytes len: " + len + ", errorTimes " + this.errorTimes);
                            return;
                        }
                        Thread.sleep(3L);
                    }
                    this.dataNumber++;
                    // The counter is reset only while debug logging is on.
                    if (RuntimeConfig.debugEnabled && this.dataNumber > 120) {
                        Log.i("ProjectionJPG", "*send screen data number " + this.dataNumber + " into Data 2 in time 120");
                        this.dataNumber = 0;
                    }
                }else{
                    throw new NullPointerException("outputStream is null");
                }
            }else {
                outputStream.write(data, 0, len);
                outputStream.flush();
            }
        }
    }
}
