package projection;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;

import app.comm.SharedMemoryTransmitter;
import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.device.PhoneUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用H264硬编码实时录屏
 */

public final class ScreenMirrorEncoder {
    /**
     * Process-wide instance, created lazily by the synchronized getInstance.
     */
    public static ScreenMirrorEncoder instance = null;

    public int requireWidth = 720;    //请求宽度
    public int requireHeight = 1280;    //请求高度
    public int encodeWidth;
    public int encodeHeight;
    public int dpi;
    public int screenWidth;
    public int screenHeight;
    public int bitrate = 10000000;    //码率
    public int fps = 60;// 帧率
    public int iFrameInterval = 60; // 关键帧间隔
    /**
     * Copied from iFrameInterval in configureEncoder and used there as the frame-rate key.
     */
    public int keyInterval = 60;
    public int quality = 254;
    /**
     * Percentage applied to calculateBitrate's result; while it is still 0, the bitrate it
     * produces is 0.
     */
    public int qualityRate;
    public boolean capturePaused = false;
    public boolean coding = false;
    public int frameCount = 0;
    public int dropCount = 0;

    public MediaCodec mediaCodec;

    public Surface inputSurface;
    public int encodeType = 1;

    public long presentationTimeUs;
    public Socket socketClient = null;
    public OutputStream outputStream = null;
    public final byte[] projectionLock = {0};
    public final byte[] stopLock = {0};
    /**
     * Bytes 0-51 hold the packet header and the payload starts at 52. An encoder buffer over
     * 7,999,948 bytes makes the copy throw, which ends the screen thread.
     */
    public final byte[] sendBuffer = new byte[8000000];
    /**
     * Reused across calls, so bytes not written in startCodingAndSend2 keep earlier values.
     */
    public final byte[] header = new byte[52];
    /**
     * Set by every attribute change and cleared only by initialAndRun2 and releaseAll2.
     */
    public boolean configDirty = false;

    public final MaApplication application;
    public final EncodeConfig encodeInfo;
    public final android.support.v4.media.MirrorEncoderHandler handler;
    public final byte[] releaseLock = {0};
    public final byte[] releaseAllLock = {0};
    public final byte[] writeLock = {0};
    public int sentCount = 0;

    public int missCount = 0;
    public final byte[] threadLock = {0};
    /**
     * Holds at most 500 packets. When full, put() blocks the screen thread, so a slow writer
     * throttles draining.
     */
    public final ArrayBlockingQueue<byte[]> sendQueue = new ArrayBlockingQueue<>(500);
    public final byte[] screenThreadLock = {0};
    public MirrorSendThread sendScreenThread;
    public MirrorSendThread sendThread;
    public MediaProjection mediaProjection;
    public int projectionResultCode;
    public Intent projectionIntent;
    public MediaProjectionManager mediaProjectionManager;
    public ProjectionServerConnection serverConnection;
    public int shortSide;
    public int longSide;
    public boolean dataInitialized;
    public boolean stopRequested;

    public ScreenMirrorEncoder(MaApplication maApplication) {
        this.application = maApplication;
        this.dpi = DeviceUtil.getDensityDpi(maApplication);
        this.screenWidth = DeviceUtil.getScreenWidth(maApplication);
        this.screenHeight = DeviceUtil.getScreenHeight(maApplication);
        EncodeConfig encodeConfig = new EncodeConfig();
        encodeConfig.encodeType = 6;
        encodeInfo = encodeConfig;
        handler = new android.support.v4.media.MirrorEncoderHandler(this, Looper.getMainLooper(), maApplication);
    }

    /**
     * All writes are serialized on writeLock. With no output stream, data goes through shared
     * memory, which requires a remote projection connection.
     */
    public static void writeData(ScreenMirrorEncoder ege, byte[] outData, int len) throws IOException, InterruptedException {
        synchronized (ege.writeLock) {
            if (ege.outputStream == null) {
                if (!ege.serverConnection.remoteProjectionConnected) {
                    throw new NullPointerException("outputStream is null");
                }

                // missCount counts milliseconds waited: 3 per failed attempt, each followed by a 3
                // ms sleep. The 101st miss reaches 303 > 300 and the packet is dropped after about
                // 300 ms.
                ege.missCount = 0;
                while (true) {
                    // A fresh copy of exactly len bytes is made on every attempt.
                    if (SharedMemoryTransmitter.getInstance().writeToData2(Arrays.copyOfRange(outData, 0, len))) {
                        int sent = ++ege.sentCount;
                        // The counter is logged and reset after 121 sends only when debug is
                        // enabled.
                        if (RuntimeConfig.debugEnabled && sent > 120) {
                            Log.i("ProjectionH264", "*send screen data number " + ege.sentCount + " into Data 2 in time 120");
                            ege.sentCount = 0;
                        }
                        break;
                    }
                    ege.missCount = (int) (ege.missCount + 3L);
                    if (ege.missCount > 100 * 3) {
                        Log.w("ProjectionH264", "*miss data bytes len: " + len + ", errorTimes " + ege.missCount);
                        break;
                    }
                    Thread.sleep(3L);
                }
            } else {
                ege.outputStream.write(outData, 0, len);
                ege.outputStream.flush();
            }
        }
    }

    /**
     * True if any encoder on the device lists video/hevc.
     */
    public static boolean supportsHevc() {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mci = mcl.getCodecInfos();
        for (MediaCodecInfo info : mci) {
            if (info.isEncoder()) {
                String[] mtl = info.getSupportedTypes();
                for (String mt : mtl) {
                    if (mt.equalsIgnoreCase("video/hevc")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Quality picks a tier, and the tier picks a linear formula on the longer side. Example:
     * quality 254 at 720x1280 gives 1280 * 9375 = 12,000,000. An unknown quality gives tier 0,
     * rate 0, then the floor.
     */
    public static int calculateBitrate(int requireW, int requireH, int quality) {
        int mrate;
        switch (quality) {
            case 0:
                mrate = 45;
                break;
            case 2:
                mrate = 40;
                break;
            case 4:
                mrate = 35;
                break;
            case 8:
                mrate = 55;
                break;
            case 16:
                mrate = 60;
                break;
            case 32:
                mrate = 65;
                break;
            case 254:
                mrate = 50;
                break;
            default:
                mrate = 0;
        }

        int ii = Math.max(requireW, requireH);
        int rate;
        switch (mrate) {
            case 20:
                rate = 166667 + ii * 417;
                break;
            case 30:
                rate = ii * 1250;
                break;
            case 35:
                rate = -500000 + ii * 2500;
                break;
            case 40:
                rate = -1000000 + ii * 4167;
                break;
            case 45:
                rate = -1333333 + ii * 6667;
                break;
            case 50:
                rate = ii * 9375;
                break;
            case 55:
                rate = ii * 11770;
                break;
            case 60:
                rate = ii * 14270;
                break;
            case 65:
                rate = ii * 16666;
                break;
            default:
                rate = 0;
        }

        // Floor of 500,000; quality 4 at 640x480 gives 640*2500-500000 = 1,100,000, above it.
        if (rate < 500000) {
            rate = 500000;
        }

        return rate;
    }

    public static synchronized ScreenMirrorEncoder getInstance(MaApplication mapp) {
        if (instance == null) {
            instance = new ScreenMirrorEncoder(mapp);
        }

        return instance;
    }

    /**
     * Returns {shorter side, longer side}. A requested width larger than the screen width becomes
     * 720, or 640 on screens narrower than 720.
     */
    public static int[] computeEncodeSize(int reqw, int screenWidth, int screenHeight) {
        int tmpw;
        if (reqw > screenWidth) {
            if (screenWidth >= 720) {
                tmpw = 720;
                Log.w("ProjectionH264", "### req_w " + reqw + " change to 720, screenWidth " + screenWidth);
            } else {
                tmpw = 640;
                Log.w("ProjectionH264", "### req_w " + reqw + " change to 640, screenWidth " + screenWidth);
            }
        } else {
            tmpw = reqw;
        }

        double mr = 1.0D * (double) screenWidth / (double) screenHeight;
        // The height is rounded up (d1) and down (d2) to a multiple of 16, and whichever keeps the
        // aspect closer wins. Example: 1080x2340, width 720 gives 1560, so d1 1568 and d2 1552.
        // The deviations are 0.00236 against 0.00238, so 1568 wins and the result is {720, 1568}.
        double d1 = (double) ((int) ((double) tmpw / mr) + 15 & -16);
        double d2 = (double) ((int) ((double) tmpw / mr) & -16);
        double oldMr = 1.0D * (double) tmpw / d1;
        double d2Mr = 1.0D * (double) tmpw / d2;
        int tmph = (int) (mr - oldMr > d2Mr - mr ? d2 : d1);
        int w;
        int h;
        // 返回 {较小边, 较大边}
        if (tmpw > tmph) {
            w = tmph;
            h = tmpw;
        } else {
            w = tmpw;
            h = tmph;
        }

        return new int[]{w, h};
    }

    /**
     * Reuses an existing codec. encodeInfo must be filled here before startCodingAndSend2 builds
     * the header from it. If createEncoderByType throws, mediaCodec stays null.
     */
    public void configureEncoder() {
        EncodeConfig encInfo = encodeInfo;

        try {
            String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
            if (mediaCodec == null) {
                // HEVC only when requested and an encoder exists; otherwise AVC.
                if (encodeType == 2 && supportsHevc()) {
                    MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_HEVC;
                }

                mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            }

            encInfo.rotation = (byte) ProjectionServerConnection.getRotation2(application);
            // 旋转方向为 1 或 3 时交换编码宽高
            int outputW;
            int outputH;
            // Rotation 1 or 3 swaps width and height.
            if (encInfo.rotation != 1 && encInfo.rotation != 3) {
                outputW = requireWidth;
                outputH = requireHeight;
            } else {
                outputW = requireHeight;
                outputH = requireWidth;
            }

            Log.i("ProjectionH264", "encoder mediaCodec create " + mediaCodec + ", type " + MIME_TYPE);
            keyInterval = iFrameInterval;

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, outputW, outputH);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // The frame-rate key takes iFrameInterval; fps is applied only as
            // KEY_MAX_FPS_TO_ENCODER below.
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, keyInterval);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);// 关键帧间隔时间 单位s
            // This key is in microseconds.
            mediaFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 40);
            mediaFormat.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure() and before
            // start().
            inputSurface = mediaCodec.createInputSurface();
            // Without a projection the surface is not attached to a display yet.
            if (mediaProjection == null) {
                Log.i("ProjectionH264", "projection is null ,so return and wait data......");
            } else {
                encodeWidth = outputW;
                encodeHeight = outputH;
                startServerEncoding();
            }

            // encodeType 1 is recorded as 6, any other value as 8.
            encInfo.encodeType = (byte) (encodeType == 1 ? 6 : 8);
            encInfo.videoWidth = outputW;
            encInfo.videoHeight = outputH;
            encInfo.quality = (byte) quality;
            encInfo.screenWidth = screenWidth;
            encInfo.screenHeight = screenHeight;
            Log.i("ProjectionH264", encInfo.toString() + ", mbitrate " + bitrate + ", mKeyInterval " + keyInterval);
        } catch (IOException e) {
            Log.e("ProjectionH264", "AvcEncoder err:", e);
        }

    }

    /**
     * Same pattern in setQuality and setResolution. A change marks configDirty and is deferred
     * while paused. It posts what=100 only while coding with a live projection or a saved result
     * code and intent.
     */
    public void setFps(int fps) {
        if (this.fps != fps) {
            this.fps = fps;
            this.configDirty = true;
            if (this.capturePaused) {
                Log.w("ProjectionH264", "changeFPS(" + fps + ") is delayed, currently capture is pausing.");
            } else if (coding && (this.mediaProjection != null || this.projectionResultCode != 0 && this.projectionIntent != null)) {
                Message msg = new Message();
                msg.what = 100;
                handler.sendMessage(msg);
            }

        }
    }

    public void setQuality(int quality) {
        if (this.quality != quality) {
            this.quality = quality;
            int defaultBitrate = calculateBitrate(requireWidth, requireHeight, this.quality);
            // Example: qualityRate 80 with 12,000,000 gives 9,600,000.
            bitrate = (int) (qualityRate * 0.01D * defaultBitrate);
            this.configDirty = true;
            if (capturePaused) {
                Log.w("ProjectionH264", "changeQuality(" + quality + ") is delayed, currently capture is pausing.");
            } else if (coding && (this.mediaProjection != null || this.projectionResultCode != 0 && this.projectionIntent != null)) {
                Message msg = new Message();
                msg.what = 100;
                handler.sendMessage(msg);
            }

        }
    }

    public void setResolution(int reqw) {
        if (requireWidth != reqw) {
            // 1080 without server support is refused once a codec exists, and otherwise downgraded
            // to 720.
            if (reqw == 1080 && !ProjectionServerConnection.enabled) {
                if (mediaCodec != null) {
                    Log.w("ProjectionH264", "### device not support 1080p.");
                    return;
                }

                Log.w("ProjectionH264", "### device not support 1080p, change to 720p.");
                reqw = 720;
            }

            int[] size = computeEncodeSize(reqw, screenWidth, screenHeight);
            requireWidth = size[0];
            requireHeight = size[1];
            int mrate = calculateBitrate(requireWidth, requireHeight, quality);
            bitrate = (int) (qualityRate * 0.01D * mrate);
            configDirty = true;
            if (capturePaused) {
                Log.w("ProjectionH264", "changeResolution(" + reqw + ") is delayed, currently capture is pausing.");
            } else if (coding && (mediaProjection != null || projectionResultCode != 0 && projectionIntent != null)) {
                Message msg = new Message();
                msg.what = 100;
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * Runs under projectionLock. Returns quietly when nothing changed. Without projection
     * permission it reports {"result":false} via message 1028, while configDirty stays set.
     */
    public void setScreenAttributes(int requirew, int quality, int iFrameInter, int qualityRate, int fps) {
        synchronized (projectionLock) {
            if (!applyAttributes(requirew, quality, iFrameInter, qualityRate, fps)) {
                return;
            }

            configDirty = true;
            if (mediaProjection == null && (projectionResultCode == 0 || projectionIntent == null)) {
                Log.i("ProjectionH264", "Can not change projection attribute. There is not permission of projection!");
                if (serverConnection != null && serverConnection.application != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("result", false);
                        String jsonContent = json.toString();
                        MaApplication.sendMessage(1028, jsonContent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return;
            }

            if (capturePaused) {
                Log.w("ProjectionH264", "changeScreenAttributeInProjection() is delayed, currently capture is pausing.");
                return;
            }

            Message msg = new Message();
            msg.what = 100;
            handler.sendMessage(msg);
        }
    }

    public boolean applyAttributes(int reqw, int quality, int ifra, int qrate, int fps) {
        Log.i("ProjectionH264", "request attribute: req_w " + reqw + ", quality " + quality + ", iFrameInter " + ifra + ", fps" + fps);
        // The downgrade keeps the current width if one is set and it is not 1080; otherwise 720.
        if (reqw == 1080 && !ProjectionServerConnection.enabled) {
            if (requireWidth != 1080 && requireWidth > 0) {  //更改编码比例
                reqw = requireWidth;
                Log.w("ProjectionH264", "### device not support 1080p, change to " + reqw + "p.");
            } else {
                reqw = 720;
                Log.w("ProjectionH264", "### device not support 1080p, change to 720p.");
            }
        }

        int[] size = computeEncodeSize(reqw, screenWidth, screenHeight);
        // Returns false only if the computed size and every other attribute match the stored
        // values; otherwise it stores them all and recomputes bitrate.
        if (size[0] == requireWidth && size[1] == requireHeight && quality == this.quality && qrate == qualityRate && fps == this.fps && ifra == iFrameInterval) {
            Log.w("ProjectionH264", "projection attribute not change!");
            return false;
        } else {
            this.requireWidth = size[0];
            this.requireHeight = size[1];
            this.quality = quality;
            this.qualityRate = qrate;
            this.fps = fps;
            this.iFrameInterval = ifra;
            int mrate = calculateBitrate(requireWidth, requireHeight, quality);
            bitrate = (int) (qrate * 0.01D * mrate);
            Log.w("ProjectionH264", "convert attribute: mbitrate " + bitrate + ", mrequirew*mrequireh " + requireWidth + "*" + requireHeight + ", screenWidth*screenHeight " + screenWidth + "*" + screenHeight);
            return true;
        }
    }

    /**
     * Full restart under projectionLock: stop with the 100 ms wait, configure, start. The order
     * matters because starting reads what configuring filled in.
     */
    public void initialAndRun2() {
        synchronized (projectionLock) {
            if (serverConnection == null) {
                Log.e("ProjectionH264", "### projectionServerConnection is null, when call method initialAndRun()!");
            } else if (application == null) {
                Log.e("ProjectionH264", "### maApplication is null, when call method initialAndRun()!");
            } else {
                Log.i("ProjectionH264", "initialAndRun()");
                stopCoding(true);
                configureEncoder();

                startCodingAndSend2();
                if (coding) {
                    ContainerActivityGroup.sendInterfaceChangeBroadcast(application, 4);
                }

                // If attributes changed since the last run, posts what=4, arg1=1 after 200 ms,
                // then clears the flag.
                if (configDirty) {
                    Message msg = new Message();
                    msg.arg1 = 1;
                    msg.what = 4;
                    handler.sendMessageDelayed(msg, 200L);
                }

                configDirty = false;
            }
        }
    }

    public boolean isReleased() {
        Log.i("ProjectionH264", "isReleased: mediaCodec " + mediaCodec + ", socketClient " + socketClient);
        // Released means no codec and a socket that is absent or closed on either side.
        return mediaCodec == null && (socketClient == null || socketClient.isClosed() || socketClient.isOutputShutdown() || socketClient.isInputShutdown());
    }

    public boolean isScreenThreadAlive() {
        synchronized (screenThreadLock) {
            return sendScreenThread != null && sendScreenThread.isAlive() && !sendScreenThread.isInterrupted();
        }
    }

    /**
     * The first dequeue waits 1600 us and later ones don't, so one call drains every ready buffer.
     * Negative indices such as try-again or format change end the loop.
     */
    public void drainEncoderOutput() {
        ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 1600L);
        while (outputBufferIndex >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                encodeInfo.frameType = 2;
            } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                encodeInfo.frameType = 1;
            } else {
                encodeInfo.frameType = 0;
            }

            presentationTimeUs = bufferInfo.presentationTimeUs;
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            // The payload is copied before the size check; a size of 0 or less is logged and not
            // queued.
            outputBuffer.get(sendBuffer, 52, bufferInfo.size);
            sendBuffer[7] = encodeInfo.frameType;
            if (bufferInfo.size <= 0) {
                Log.e("ProjectionH264", "*Error bufferInfo.size：" + bufferInfo.size);
            } else {
                // Packet layout as written here: payload length big-endian at 44-47, timestamp at
                // 12-19, frame type at byte 7.
                System.arraycopy(app.accessibility.AccessibilityUtils.intToBytes(bufferInfo.size), 0, sendBuffer, 44, 4);
                System.arraycopy(PhoneUtils.longToBytes(presentationTimeUs), 0, sendBuffer, 12, 8);
                // While paused, output is still dequeued and released but not queued.
                if (!capturePaused) {
                    int len = 52 + bufferInfo.size;
                    // A separate copy is needed because sendBuffer is overwritten by the next
                    // buffer.
                    byte[] outData = new byte[len];
                    System.arraycopy(sendBuffer, 0, outData, 0, len);

                    try {
                        sendQueue.put(outData);
                    } catch (Exception e) {
                        Log.e("ProjectionH264", "addMsg:", e);
                    }
                }
            }
            // Every dequeued buffer is returned to the codec, whether it was queued or not.
            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0L);
        }
    }

    /**
     * Clears the pause state and socketClient; outputStream is left as it is.
     */
    public void release(boolean waitRemain) {
        synchronized (releaseLock) {
            Log.i("ProjectionH264", "release: wait " + waitRemain);
            stopCoding(waitRemain);
            this.capturePaused = false;
            socketClient = null;
        }
    }

    public void releaseAll2() {
        synchronized (releaseAllLock) {
            capturePaused = false;
            // Does nothing unless a projection, stream or codec exists.
            if (mediaProjection != null || outputStream != null || mediaCodec != null) {
                Log.i("ProjectionH264", "releaseAll()");
                coding = false;
                if (socketClient != null) {
                    try {
                        socketClient.close();
                    } catch (IOException e) {
                        Log.i("ProjectionH264", "socketClient close:", e);
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.i("ProjectionH264", "outputStream close:", e);
                    }
                }

                // With a server connection, projection teardown is delegated to it; otherwise the
                // projection is stopped here.
                if (serverConnection != null) {
                    serverConnection.socketClient = null;
                    serverConnection.unregisterConfigReceiver();
                    serverConnection.releaseVirtualDisplay(mediaProjection);
                    serverConnection.releaseMediaProjection();
                    serverConnection.setEncodeType(0, false);
                } else if (mediaProjection != null) {
                    try {
                        Log.i("ProjectionH264", "release projection: " + mediaProjection + ".");
                        mediaProjection.stop();
                    } catch (Throwable e) {
                        Log.w("ProjectionH264", "stop projection:", e);
                    }
                }

                // Clearing the permission makes later attribute changes report no permission until
                // it is granted again.
                mediaProjection = null;
                mediaProjectionManager = null;
                projectionIntent = null;
                projectionResultCode = 0;
                release(false);
                socketClient = null;
                outputStream = null;
                this.configDirty = false;
                serverConnection = null;
                Log.i("ProjectionH264", "release all completed.");
            }
        }
    }

    public void sendHandlerMessage(Message msg) {
        if (!handler.sendMessage(msg)) {
            Log.e("ProjectionH264", "sendHandlerMessage \"" + msg + "\" failed!");
        }

    }

    public void setEncodeType(int type) {
        this.encodeType = type;
    }

    public void applyJsonAttributes(JSONObject attributes) {
        try {
            // All five keys are read before the call, so one missing key applies nothing. This
            // neither sets configDirty nor posts a message.
            this.applyAttributes(attributes.getInt("resolution"),
                    attributes.getInt("quality"),
                    attributes.getInt("iFrameInter"),
                    attributes.getInt("qualityRate"),
                    attributes.getInt("fps"));
        } catch (JSONException jsone) {
            Log.e("ProjectionH264", "analyze json[" + attributes + "] error:", jsone);
        }

    }

    /**
     * Starts the sender first, then the codec, then queues the header, and finally starts the
     * screen thread.
     */
    public void startCodingAndSend2() {
        if (mediaCodec == null || mediaProjection == null) {
            Log.e("ProjectionH264", " startCodingAndSend mediaCodec or projection ==null ");
            return;
        }
        Log.i("ProjectionH264", "startCodingAndSend()");
        synchronized (threadLock) {
            // A thread is started only when the old one is gone. The queue is cleared first so
            // stale packets are not sent.
            if (sendThread == null || !sendThread.isAlive() || sendThread.isInterrupted()) {
                sendQueue.clear();
                sendThread = new MirrorSendThread(ScreenMirrorEncoder.this, 0);
                sendThread.start();
            }
        }

        mediaCodec.start();
        coding = true;
        EncodeConfig encInfo = encodeInfo;
        byte[] header = this.header;
        Log.i("ProjectionH264", "sendResuAndSuspData: suspend " + 0 + ".");
        if (serverConnection == null) {
            Log.e("ProjectionH264", "### projectionServerConnection is null, when call method sendResuAndSuspData()!");
        } else {
            // 填充 52 字节视频参数头
            header[0] = (byte) Integer.valueOf(7).intValue();
            header[1] = (byte) Integer.valueOf(0).intValue();
            header[5] = encInfo.encodeType;
            header[8] = encInfo.quality;
            System.arraycopy(app.accessibility.AccessibilityUtils.intToBytes(encInfo.screenWidth), 0, header, 20, 4);
            System.arraycopy(app.accessibility.AccessibilityUtils.intToBytes(encInfo.screenHeight), 0, header, 24, 4);
            System.arraycopy(app.accessibility.AccessibilityUtils.intToBytes(encInfo.videoWidth), 0, header, 28, 4);
            System.arraycopy(app.accessibility.AccessibilityUtils.intToBytes(encInfo.videoHeight), 0, header, 32, 4);
            System.arraycopy(app.accessibility.AccessibilityUtils.intToBytes(32), 0, header, 40, 4);
            // Byte 10 is written only for type 1 or supported HEVC; otherwise it keeps its
            // previous value.
            if (encodeType == 1) {
                header[10] = 1;
            } else if (encodeType == 2 && supportsHevc()) {
                header[10] = 2;
            }

            header[11] = encInfo.rotation;
            // Copied into sendBuffer so every frame packet carries these fields.
            System.arraycopy(header, 0, sendBuffer, 0, 52);
            encInfo.suspend = (byte) 0;
            header[4] = encInfo.suspend;
            // Payload length 0 marks a header-only packet. It is queued before the screen thread
            // starts, so it precedes every frame.
            System.arraycopy(app.accessibility.AccessibilityUtils.intToBytes(0), 0, header, 44, 4);
            byte[] outData = new byte[52];
            System.arraycopy(header, 0, outData, 0, 52);

            try {
                sendQueue.put(outData);
            } catch (Exception e) {
                Log.e("ProjectionH264", "addMsg:", e);
            }

            Log.i("ProjectionH264", "sendResuAndSuspData complete. " + encInfo.toString());
        }
        startScreenThread();
    }

    public void startScreenThread() {
        synchronized (screenThreadLock) {
            if (sendScreenThread == null || !sendScreenThread.isAlive() || sendScreenThread.isInterrupted()) {
                sendScreenThread = new MirrorSendThread(this, 1);
                sendScreenThread.start();
            }
        }
    }

    /**
     * Threads are signalled before the codec is released. mediaCodec is nulled even if release
     * throws, which ends the screen loop.
     */
    public void stopCoding(boolean sleep10Millsec) {
        synchronized (stopLock) {
            Log.i("ProjectionH264", "stop coding and send.");
            stopScreenThread();
            stopSendThread();
            if (mediaCodec != null) {
                Log.i("ProjectionH264", "release mediaCodec: " + mediaCodec + ".");
                try {
                    if (mediaCodec != null) {
                        mediaCodec.flush();
                        mediaCodec.stop();
                        mediaCodec.release();
                    }
                } catch (Exception e) {
                    Log.e("ProjectionH264", "release mediaCodec:", e);
                } finally {
                    mediaCodec = null;
                }

                try {
                    if (inputSurface != null) {
                        inputSurface.release();
                    }
                } catch (Exception e) {
                    Log.e("ProjectionH264", "release mSurface:", e);
                } finally {
                    inputSurface = null;
                }

                // The 100 ms wait happens only when a codec existed.
                if (sleep10Millsec) {
                    try {
                        Log.i("ProjectionH264", "wait 100 millisecond to sending remain data.");
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    public void stopSendThread() {
        synchronized (threadLock) {
            if (this.sendThread != null) {
                this.sendThread.stopped = true;
                this.sendThread.interrupt();
            }

            this.sendThread = null;
            // Unsent packets are discarded.
            this.sendQueue.clear();
        }
    }

    public void stopScreenThread() {
        synchronized (screenThreadLock) {
            if (sendScreenThread != null) {
                sendScreenThread.stopped = true;
                sendScreenThread.interrupt();
            }

            sendScreenThread = null;
        }
    }

    /**
     * Requires serverConnection and the input surface from configureEncoder.
     */
    public void startServerEncoding() {
        String streamName = encodeType == 2 ? "h265-screen-mirror" : "h264-screen-mirror";
        serverConnection.createVirtualDisplay(mediaProjection, streamName, encodeWidth, encodeHeight, dpi, inputSurface);
    }

}
