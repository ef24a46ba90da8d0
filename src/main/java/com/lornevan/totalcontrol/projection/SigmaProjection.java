/*
 * Captures the device screen through a MediaProjection virtual display, encodes it with MediaCodec
 * (H.264, or HEVC when selected), and streams each encoded frame behind a 52-byte header over
 * ProjectionConnection's socket or the DataChannel. changeScreenAttribute turns a requested width,
 * quality and frame rate into an encoder size and bitrate on the shared connection. initProjection
 * reads the screen size and builds the send loop, and startEncoding configures the codec, wires
 * the virtual display into it and starts the loop on its own thread. Control arrives as numbered
 * messages on a main-looper Handler that pauses, resumes, restarts on rotation or stops encoding.
 * The send loop, the Handler and helper threads all read and write the fields of the static
 * instance.
 */
package com.lornevan.totalcontrol.projection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.core.remote.projection.EncoderDisplayCallback;
import app.core.remote.projection.FramesInput;
import app.core.remote.projection.FramesInputCallback;
import app.core.remote.projection.FramesInputDisplayCallback;
import app.core.remote.projection.FramesInputTask;
import app.core.remote.projection.ProjectionConnection;
import app.core.remote.transport.DataChannel;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SdCardPath", "UseValueOf" })
public class SigmaProjection
{
    // Replaced by getOrCreate on every call that passes an activity. initProjection, startEncoding
    // and requestProjection cast it to Activity, so it must be one when they run.
    public Context context;

    public int screenWidth;

    public int screenHeight;

    public int screenDpi;

    public MediaProjectionManager projectionManager;

    public MediaProjection mediaProjection;

    public VirtualDisplay virtualDisplay;

    public ProjectionConnection connection;

    // Keeps the send loop alive. The loop sets it when it starts; stopEncoding, releaseAll and the
    // rotation path of message 103 clear it.
    public boolean sendLoopRunning = false;

    public Runnable encAndSendRunnable;

    public MediaCodec mediaCodec;

    public Surface encoderSurface;

    public int bitrate = 0;

    // Encoder size from loadEncodeParams: connection.width and height, swapped when landscape.
    public int requireWidth = 0;

    public int requireHeight = 0;
    
    public int frameRate = 60;
    
    // Written big-endian into bytes 12 to 19 of each frame packet.
    public long presentationTime;

    // The send loop waits on this monitor while capturePaused is set; resumeThread and
    // stopEncoding call notifyAll on it to wake it.
    public final Object pauseLock = new Object();
    
    public boolean capturePaused = false; // NOPMD
    
    // Set by messages 103 and 104. The send loop clears it and asks the codec for a sync frame on
    // its next pass.
    public boolean needKeyframe = false;
    
    public FramesInput framesInput;
    
    public Runnable framesInputRunnable;
    
    // When true, the virtual display draws into a FramesInput surface that feeds the encoder
    // surface, rather than straight into the encoder surface.
    public boolean useEncoderSurface = false;
    
    public static SigmaProjection instance;
    

    // Counted once per loop pass that dequeued at least one buffer; reset with bytesSent every 10
    // seconds.
    public int frameCount;
    
    public long lastFpsTime;
    
    /** 0 = resumed, 1 = suspended */
    public int suspendFlag = 0;
    
    // Last suspend value sent. -1 means none yet, so the next 0 or 1 always goes out;
    // sendSuspendData drops a call whose value equals this.
    public int lastSuspendFlag = -1;
    
    // With resultIntent, passed to getMediaProjection. requestProjection asks the user again while
    // this is 0 or resultIntent is null.
    public int resultCode;

    public Intent resultIntent;

    public boolean hasProjectionPermission = false;
    
    public boolean landscape = false;
    
    // landscape as it was at the last loadEncodeParams. Message 103 compares the two to detect a
    // rotation that happened since the encoder was sized.
    public boolean lastLandscape = false;
    
    public Thread orientationThread;

    // The first instance creates the shared ProjectionConnection with itself as owner; later
    // instances reuse that connection.
    public SigmaProjection(Context context)
    {
        this.context = context;
        if (ProjectionConnection.instance == null)
        {
            ProjectionConnection.instance = new ProjectionConnection(this);
        }
        connection = ProjectionConnection.instance;
        header = new FrameHeader();
        
    }

    public static synchronized SigmaProjection getInstance()
    {
        return instance;
    }
    
    // Creates the instance on first use, then, for a non-null activity, points it at that activity
    // and refetches the projection manager on every call. A first call with null leaves context
    // null until a later call supplies one.
    public static synchronized SigmaProjection getOrCreate(Activity activity)
    {
        if (instance == null)
        {
            synchronized (SigmaProjection.class)
            {
                if (instance == null)
                {
                    instance = new SigmaProjection(activity);
                }
            }
        }
        
        if (activity != null) 
        {
            instance.context = activity;
            instance.projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    
        return instance;
    }
    
    // Validates the request, picks an encoder size that keeps the screen's aspect ratio with a
    // height that is a multiple of 16, derives a bitrate from quality and the longer side, and
    // stores all of it on the connection. When isConncet is set it posts message 100 to apply the
    // values.
    public void changeScreenAttribute(int req_w, int quality,int iFrameInter, boolean isConncet)
    {
        Log.i("SigmaProjection", "changeScreenAttributeInProjection: req_w " + req_w + ", quality " + quality + 
            ", iFrameInter "  + iFrameInter + ", isConnect " +isConncet);
        // Quality other than 254, 0, 2 or 4 becomes 254; a frame rate outside 1 to 60 becomes 60;
        // a width other than 480, 640, 720 or 1080 becomes 1080.
        int computerQualityTemp = quality;
        if (quality != 254
                && quality != 0
                && quality != 2
                && quality != 4)
        {
            computerQualityTemp = 254;
        }
        connection.quality = computerQualityTemp;
        
        int correntFrameRate = 60;
        if ( iFrameInter > 0 && iFrameInter <= 60)
        {
            correntFrameRate = iFrameInter;
        }
        connection.frameRate = correntFrameRate;
        
        int reqWidth = req_w;
        if (req_w != 480
                && req_w != 640
                && req_w != 720
                && req_w != 1080)
        {
            reqWidth = 1080;
        }
        
        int bestReqWidth = reqWidth;
        int bestReqHeight = 0;
        
        // Only the width is raised to 1088; the height below is still derived from 1080.
        if (1080 == reqWidth && screenWidth >= 1088){
            bestReqWidth = 1088;
        } 
        
        // Needs screenWidth and screenHeight from initProjection. Example: a 1080x2340 screen and
        // width 720 give ratio 0.4615 and height 1560, with candidates 1568 and 1552.
        double screenRatio = screenWidth*1.0/(screenHeight*1.0);
        int destScreenRatio = (int) (reqWidth/screenRatio);
        
        // Height candidates rounded up and down to a multiple of 16
        int alignWidth = (destScreenRatio + 15) & ~0xf;
        int alignHeight = destScreenRatio & ~0xf;
        
        double tempDifferenceUP = screenRatio - (reqWidth*1.0)/(alignWidth*1.0);
        double tempDifferenceDOWN = (reqWidth*1.0)/(alignHeight*1.0)
                - screenRatio;

        // Keeps the candidate whose ratio is nearer the screen's; a tie takes the rounded-up one.
        // Example: 1568 differs by 0.00235 and 1552 by 0.00238, so 1568 wins.
        if ( tempDifferenceUP > tempDifferenceDOWN)
        {
            bestReqHeight = alignHeight;
        }else{
            bestReqHeight = alignWidth;
        }
        
        // Keeps width no greater than height, so the connection always holds portrait order.
        // Example: a 2340x1080 screen with width 720 yields height 336, which is stored as
        // 336x720.
        if (bestReqWidth > bestReqHeight)
        {
            int temp = bestReqWidth;
            bestReqWidth = bestReqHeight;
            bestReqHeight = temp;
        }
        connection.width = bestReqWidth;
        connection.height  = bestReqHeight;
        
        // Quality selects a level (0 to 45, 2 to 40, 4 to 35, 254 to 50), and the level selects a
        // slope and offset for a bitrate linear in the longer side.
        int tempPara = 0;
        switch (connection.quality)
        {
        case 0:
            tempPara = 45;
            break;
        case 2:
            tempPara = 40;
            break;
        case 4:
            tempPara = 35;
            break;
        case 254:
            tempPara = 50;
            break;
        default:
            break;
        }        
        int keyPara = Math.max(bestReqHeight, bestReqWidth);
        
        int percent = 0;
        int resultPlus = 0;
        switch (tempPara)
        {
        case 20:
            percent = 417;
            resultPlus = 166667;
            break;
        case 30:
            percent = 1250;
            resultPlus = 0;
            break;
        case 35:
            percent = 2500;
            resultPlus = -500000;
            break;
        case 40:
            percent = 4167;
            resultPlus = -1000000;
            break;
        case 45:
            percent = 6667;
            resultPlus = -1333333;
            break;
        case 50:
            percent = 9375;
            resultPlus = 0;
            break;
        default:
            break;
        }
        
        // Example: quality 2 at 720x1568 gives 4167 * 1568 - 1,000,000 = 5,533,856 bits per
        // second, inside the 500,000 to 18,000,000 clamp.
        int result = percent*keyPara+ resultPlus;
        if (result > 18000000)
        {
            result = 18000000;
        }
        if (result < 500000)
        { // bits/second
            result = 500000;
        }
        
        connection.bitrate = (int) result;
        Log.i("SigmaProjection", "changeScreenAttributeInProjection w == "+connection.width+" h == "+
        		connection.height+"bits == "+result);
        // Message 100 makes the Handler restart encoding with these values if a projection exists.
        if (isConncet)
        {
            Message msg = new Message();
            msg.what = 100;
            handler.sendMessage(msg);
        }
    }
    
    // Copies the connection's settings into the encoder fields, swapping to landscape order when
    // needed, and records the orientation used so message 103 can tell whether it has changed
    // since.
    public final void loadEncodeParams()
    {
        bitrate = connection.bitrate;
        if (landscape)
        {
            requireWidth = connection.height;
            requireHeight = connection.width;
        }
        else
        {
            requireWidth = connection.width;
            requireHeight = connection.height;
        }
        frameRate = connection.frameRate;
        lastLandscape = landscape;
    }

    
    @SuppressLint("NewApi")
    public void initProjection()
    {
        // getRealSize includes system decoration, so screenWidth and screenHeight are the full
        // panel size.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Point realSize = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealSize(realSize);
        screenWidth = realSize.x;
        screenHeight = realSize.y;
        
        screenDpi = metrics.densityDpi;
        projectionManager = (MediaProjectionManager) context
            .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MaApplication application = (MaApplication) context
            .getApplicationContext();

        // A missing resolution, quality or iFrameInter key throws before changeScreenAttribute
        // runs, so the connection keeps its previous values.
        JSONObject json = application.projectionParams;
        if (json != null)
        {
            try
            {
                changeScreenAttribute(json.getInt("resolution"),
                    json.getInt("quality"), json.getInt("iFrameInter"), false);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Log.e("SigmaProjection", "analyze json error ! json is:" + json
                    + "--" + e.getMessage());
            }

        }
        else
        {
            Log.e("SigmaProjection",
                "start projection init params error ! json is:" + json);
        }
        suspendFlag = 0;
        Log.i("SigmaProjection", " initConnectionAndPorjection Create Connection ");

        // Runs on the thread started by startEncoding. It drains encoded output into packetBuffer
        // behind the header and sends each buffer, and while paused it reports suspension once and
        // sleeps on pauseLock.
        encAndSendRunnable = new Runnable()
        {
            @SuppressLint("NewApi")
            @Override
            public void run()
            {
                sendLoopRunning = true;
                Log.i("SigmaProjection",
                    "encAndSendRunnable start current capturepause is: "
                        + capturePaused
                        + "---suspendFlag is: "
                        + lastSuspendFlag);
                // Reports resume once at start; ignored when lastSuspendFlag is already 0.
                if (!capturePaused)
                {
                    sendSuspendData("encAndSendRunnable000000",
                        0, false);
                }
                while (sendLoopRunning)
                {
                    if (needKeyframe)
                    {
                        needKeyframe = false;
                        MediaCodec codec = mediaCodec;
                        if (codec != null)
                        {
                            Bundle params = new Bundle();
                            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                            codec.setParameters(params);
                        }
                    }
                    if (!capturePaused)
                    {
                        try
                        {

                            // The first dequeue waits up to 1600 microseconds; the inner loop then
                            // drains ready buffers with zero timeout until a negative index ends
                            // it.
                            ByteBuffer[] outputBuffers = mediaCodec
                                .getOutputBuffers();

                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                            int outIndex = mediaCodec.dequeueOutputBuffer(
                                bufferInfo, 1600);

                            if (outIndex >= 0)
                            {
                                frameCount++;
                                frameSeq++;
                            }
                            while (outIndex >= 0)
                            {
                                // Every 10,000 ms the statistics reset and a status line is
                                // logged.
                                if ((System.currentTimeMillis() - lastFpsTime) >= 10000L)
                                {
                                    Log.i("SigmaProjection",
                                        "issendlooprun == " + sendLoopRunning
                                            + ", thread:"
                                            + Thread.currentThread());
                                    frameCount = 0;
                                    bytesSent = 0;
                                    lastFpsTime = System.currentTimeMillis();

                                }

                                // Codec-config buffers get type 2, buffers whose flags are exactly
                                // the sync flag get type 1, and all others get type 0.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                                {
                                    header.frameType = 2;
                                }
                                else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME)
                                {
                                    header.frameType = 1;
                                }
                                else
                                {
                                    header.frameType = 0;
                                }
                                presentationTime = bufferInfo.presentationTimeUs;

                                ByteBuffer encodedData = outputBuffers[outIndex];
                                // Payload goes right after the 52-byte header. A buffer larger
                                // than packetBuffer minus 52 throws, and the catch below tears
                                // everything down.
                                encodedData.get(packetBuffer, headerBuffer.length,
                                    bufferInfo.size);

                                // Bytes 0 to 51 of packetBuffer still hold the header copied by
                                // the last non-duplicate sendSuspendData; only the frame fields
                                // are overwritten here.
                                packetBuffer[7] = header.frameType;

                                if (bufferInfo.size > 3686400)
                                {
                                    Log.e("SigmaProjection",
                                        "error length is...." + bufferInfo.size);
                                }

                                byte[] framesize = ProjectionConnection.intToBytes(bufferInfo.size);
                                // Payload size replaces the zero length that sendSuspendData left
                                // at offset 44.
                                System.arraycopy(framesize, 0, packetBuffer, 44, 4);

                                // Presentation time as 8 big-endian bytes
                                byte[] temp = new byte[8];
                                for (int shift = 0; shift < 8; shift++)
                                {
                                    temp[7 - shift] = (byte) (presentationTime >> (8 * shift) & 0xffL);
                                }
                                System.arraycopy(temp, 0, packetBuffer, 12, 8);

                                // sendData also takes writeLock, so a frame and a suspend report
                                // never interleave on the stream.
                                synchronized (sendLock)
                                {
                                    sendData(packetBuffer, 0,
                                        headerBuffer.length + bufferInfo.size);
                                }
                                bytesSent += bufferInfo.size;

                                // The buffer is returned to the codec only after its bytes are
                                // sent.
                                mediaCodec.releaseOutputBuffer(outIndex, false);
                                outIndex = mediaCodec.dequeueOutputBuffer(
                                    bufferInfo, 0);
                            }
                        }
                        catch (Throwable e)
                        {
                            // releaseAll clears sendLoopRunning, so the loop ends after the pause
                            // check below.
                            Log.e("SigmaProjection", " SEND failed then set connect status And STOP captrue", e);
                            releaseAll();
                        }
                    }
                    else
                    {
                        Log.i("SigmaProjection", "get msg pause............");
                    }

                    // Reports suspend once, because later calls with flag 1 are dropped as
                    // duplicates. It then blocks until resumeThread or stopEncoding calls
                    // notifyAll, and re-checks the flags after every wakeup.
                    while (capturePaused && sendLoopRunning)
                    {
                        sendSuspendData("encAndSendRunnable pause",
                            1, false);
                        synchronized (pauseLock)
                        {
                            try
                            {
                                if (capturePaused && sendLoopRunning)
                                {
                                    pauseLock.wait();
                                }
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }
                }
                Log.i("SigmaProjection", " encAndSendThread over");
            }
        };

        // With permission already held and no loop running, message 100 starts encoding; otherwise
        // a later 100 or 105 does.
        if (!sendLoopRunning && hasProjectionPermission)
        {
            Log.i("SigmaProjection",
                "get projection Authority and send data......issendlooprun: "
                    + sendLoopRunning + "--hasProjectionPermission: "
                    + hasProjectionPermission);
            Message msg = new Message();
            msg.what = 100;
            handler.sendMessage(msg);
        }

    }

    // Stops any running session first, then creates or reuses the codec, sizes it from
    // loadEncodeParams, creates its input surface, optionally sets up FramesInput, creates the
    // virtual display, fills the header and finally starts the codec and worker threads. needStop
    // forces the stop even when no loop runs.
    public void startEncoding(boolean needStop)
    {

        Log.i("SigmaProjection", "handleMessage initialAndRun issendlooprun: "
            + sendLoopRunning+"--needstop:"+needStop);
        if (sendLoopRunning || needStop)
        {
            stopEncoding(false);
        }

        try
        {
            String mimeType = "video/avc";
            // stopEncoding nulls mediaCodec, so a codec is normally created fresh here.
            if (mediaCodec == null)
            {

                MaApplication application = (MaApplication) context
                    .getApplicationContext();
                // For hostType 2, HEVC is used when any encoder lists video/hevc, compared without
                // case; otherwise video/avc.
                if (application.hostType == 2)
                {
                    MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
                    boolean supportHEVC = false;
                    for( int i = 0; i < infos.length && !supportHEVC; i++)
                    {
                    	MediaCodecInfo info = infos[i];
                    	if(info.isEncoder())
                    	{
                    		 String[] mimeList = info.getSupportedTypes();
                    		 
                    		 for (int j = 0; j < mimeList.length; j++)
                    		 {
                    		     if (mimeList[j].equalsIgnoreCase("video/hevc"))
                    		     {
                    		         supportHEVC = true;
                    		         break;
                    		     }
                    		 }
                        }
                    }
                    if (supportHEVC)
                    {
                        mimeType = "video/hevc";
                    }
                }
                mediaCodec = MediaCodec.createEncoderByType(mimeType);
            }
            Log.i("SigmaProjection",
                "AvcEncoder mediaCodec create " + mediaCodec);
            
            // Must run before the format is built, since it sets requireWidth, requireHeight,
            // bitrate and frameRate.
            loadEncodeParams();
            Log.i("SigmaProjection", "ppp mrequirew mrequireh mbitrate"
                + requireWidth + " " + requireHeight + " " + bitrate);

            Log.i("SigmaProjection", "AvcEncoder err  3");
            MediaFormat mediaFormat = MediaFormat
                .createVideoFormat(mimeType, requireWidth, requireHeight);
            // 配置属性..
            // key bit rate
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // key frame rate
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // key clolr format
            mediaFormat
                .setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    );
            // key iframe interval
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            
            // One-second key frame interval; the repeat setting makes the encoder re-emit the last
            // frame when no new one arrives within that delay, so an unchanging screen still
            // yields output.
            mediaFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 40);
            // CONFIGURE_FLAG_ENCODE
            mediaCodec.configure(mediaFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
            Log.i("SigmaProjection", "AvcEncoder configure");
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            encoderSurface = mediaCodec.createInputSurface();
        }
        catch (IOException e)
        {
            // If creation fails, mediaCodec stays null and the method returns below before
            // starting any thread.
            Log.e("SigmaProjection", "AvcEncoder err ");
            e.printStackTrace();
        }

        final int virtualLcdHeight = requireHeight;
        final int virtualLcdWidth = requireWidth;
               
        // The old FramesInput is told to stop before a new one is built on the new encoder
        // surface, and frameSeq restarts at zero.
        if (useEncoderSurface)
        {
            if (framesInput != null)
            {
                framesInput.running = false;
            }
            frameSeq = 0;
            framesInput = new FramesInput(encoderSurface, virtualLcdWidth, virtualLcdHeight,
                    30);
            framesInput.callback = new FramesInputCallback(this);
        }
        
        framesInputRunnable = new FramesInputTask(this);
        
        // Without a projection no virtual display is created; the codec and send loop still start
        // below with nothing drawing into the encoder.
        if (mediaProjection == null)
        {
            Log.i("SigmaProjection",
                "projection is null ,so return and wait data......");
        }
        else
        {
            ((Activity) context).moveTaskToBack(true);
            Surface surface;
            VirtualDisplay.Callback callback;
            if (useEncoderSurface)
            {
                surface = framesInput.inputSurface;
                callback = new FramesInputDisplayCallback(this);
            }else{
                surface = encoderSurface;
                callback = new EncoderDisplayCallback(this);
            }
            
            // Same size as the encoder, with auto-mirror of the default display. With a null
            // handler, display callbacks run on the calling thread's looper.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                "screen-mirror", virtualLcdWidth, virtualLcdHeight, screenDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, callback,
                null);

            Log.i("SigmaProjection",
                "createVirtualDisplay mSurface =   " + encoderSurface);
            Log.i("SigmaProjection",
                "createVirtualDisplay projection =   " + mediaProjection);
            Log.i("SigmaProjection",
                "createVirtualDisplay display =   " + virtualDisplay);
        }

        // Filled before the loop thread starts, because that thread's first sendSuspendData copies
        // these fields into the header.
        header.reqWidth = requireWidth;
        header.reqHeight = requireHeight;
        header.quality = (byte) connection.quality;
        header.width = screenWidth;
        header.height = screenHeight;
        
        Log.i(
            "SigmaProjection",
            "ppp " + header.reqWidth + " " + header.reqHeight + " " + header.width
                + " " + header.height + " " + header.headerType);

        if (mediaCodec == null)
        {
            Log.e("SigmaProjection",
                " startCodingAndSend mediaCodec or projection ==null ");
            return;
        }
        mediaCodec.start();
        Log.i("SigmaProjection", " mediaCodec.start() ");
        new Thread(encAndSendRunnable).start();
        if (useEncoderSurface)
        {
            new Thread(framesInputRunnable).start();
        }
    }

    // True when the socket is connected, or whenever the global DataChannel mode is on.
    public boolean isConnected()
    {
        return (connection == null) ? false
            : ((connection.clientSocket != null && connection.clientSocket.isConnected()) || ProjectionConnection.useDataChannel);
    }
    
    // Ends the whole session: stops the loop, disconnects, stops the projection and drops the
    // permission result, and stops the orientation watcher.
    public void releaseAll()
    {
        Log.i("SigmaProjection", "releaseAll");

        sendLoopRunning = false;
        Message msg = new Message();
        // Codec teardown runs on the main looper through message 106, not on the calling thread,
        // which may be the send loop itself.
        msg.what = 106;
        handler.sendMessage(msg);
        connection.disconnect();
        if (mediaProjection != null)
        {
            try
            {
                // MediaProjection exists only from API 21; errors from stop are ignored.
                if (Build.VERSION.SDK_INT >= 21)
                {
                    mediaProjection.stop();
                }
            }
            catch (Exception e)
            {

            }
        }
        // Clearing these makes the next requestProjection ask the user for permission again.
        mediaProjection = null;
        resultIntent = null;
        hasProjectionPermission = false;
        if (orientationThread != null && orientationThread.isAlive())
        {
            orientationThread.interrupt();
            orientationThread = null;
        }
    }
    
    // Builds the 52-byte header with the given suspend value (0 resumed, 1 suspended) and sends it
    // alone, either on the caller's thread or on a helper thread the caller waits for.
    @SuppressLint("UseValueOf")
    public void sendSuspendData(final String type,final int suspend, boolean doInNewThread)
    {
        Log.i("SigmaProjection", "sendResuAndSuspData: type " + type + ", suspend " + suspend + ", useThread " + doInNewThread + ".");
        // Equal values are dropped, so each state is reported once until lastSuspendFlag is reset
        // to -1.
        if (lastSuspendFlag == suspend)
        {
            Log.i("SigmaProjection", "duplicate code is: "+suspend);
            return;
        }
        // Layout written here: byte 0 is 7, byte 1 is 0, byte 4 the suspend value, byte 5 depends
        // on hostType, byte 8 quality, byte 11 rotation, then 4-byte ints at 20 and 24 (screen
        // size), 28 and 32 (requested size), 40 (the value 32) and 44 (length, zero here).
        headerBuffer[0] = new Integer(7).byteValue();
        headerBuffer[1] = new Integer(0).byteValue();
        
        MaApplication application = (MaApplication) context.getApplicationContext();
        if (application.hostType == 1) {
            headerBuffer[5] = 6;
        }else{
            headerBuffer[5] = 8;
        }
        headerBuffer[8] = header.quality;

        byte[] w8bytes = ProjectionConnection.intToBytes(header.width);
        System.arraycopy(w8bytes, 0, headerBuffer, 20, 4);

        byte[] h8bytes = ProjectionConnection.intToBytes(header.height);
        System.arraycopy(h8bytes, 0, headerBuffer, 24, 4);

        byte[] rw8bytes = ProjectionConnection.intToBytes(header.reqWidth);
        System.arraycopy(rw8bytes, 0, headerBuffer, 28, 4);

        byte[] rh8bytes = ProjectionConnection.intToBytes(header.reqHeight);
        System.arraycopy(rh8bytes, 0, headerBuffer, 32, 4);

        byte[] b = ProjectionConnection.intToBytes(32);
        System.arraycopy(b, 0, headerBuffer, 40, 4);
        
        int orientation = getScreenRotation(context);
                
        headerBuffer[11] = new Integer(orientation & 0xFF).byteValue();

        headerBuffer[4] = new Integer(suspend).byteValue();
        // Recorded before sending, so a failed send still counts and a retry with the same value
        // is dropped.
        lastSuspendFlag = suspend;
            
        byte[] length = ProjectionConnection.intToBytes(0);
        System.arraycopy(length, 0, headerBuffer, 44, 4);

        // packetBuffer takes its copy of the header here, after byte 4 and the zero length are
        // written. The send loop then fills in the frame fields per frame.
        System.arraycopy(headerBuffer, 0, packetBuffer, 0, headerBuffer.length);
        
        // The caller blocks for at most 2 seconds; a send still running after that continues on
        // its daemon thread.
        if (doInNewThread)
        {
            Thread thread = new Thread(new Runnable() {
    
                @Override
                public void run()
                {
                	try
                    {
                        sendData(headerBuffer, 0, headerBuffer.length);
                    }
                    catch(IOException ex)
                    {
                    	Log.e("SigmaProjection", "Can not send data[type " + type + ", suspend " + suspend + "] ", ex);
                        releaseAll();
                    }
                    catch(NullPointerException ex)
                    {
                        Log.e("SigmaProjection", "Can not send data[type " + type + ", suspend " + suspend + "] ", ex);
                    }
                    catch(InterruptedException ex)
                    {
                    	Log.e("SigmaProjection", "Can not send data[type " + type + ", suspend " + suspend + "] ", ex);
                        releaseAll();
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
            try
            {
            	Log.i("SigmaProjection", "wait at most 2 second for thread die.");
                thread.join(2000L);
            }
            catch(InterruptedException ex)
            {
            	Log.e("SigmaProjection", "Thread join:", ex);
            }
        }
        else
        {
            try
            {
                sendData(headerBuffer, 0, headerBuffer.length);
            }
            catch(IOException ex)
            {
            	Log.e("SigmaProjection", "Can not send data[type " + type + ", suspend " + suspend + "] ", ex);
                releaseAll();
            }
            catch(NullPointerException ex)
            {
                Log.e("SigmaProjection", "Can not send data[type " + type + ", suspend " + suspend + "] ", ex);
            }
            catch(InterruptedException ex)
            {
            	Log.e("SigmaProjection", "Can not send data[type " + type + ", suspend " + suspend + "] ", ex);
                releaseAll();
            }
        }
        Log.i("SigmaProjection", "sendResuAndSuspData complete: type " + type + ", suspend " + suspend + ", orientation " + orientation + ".");
    }
    
    // Uses the existing projection, or builds one from a stored permission result, and then runs
    // initProjection. With neither, it launches the system capture consent screen, whose result
    // the platform delivers to the activity with request code 99.
    @SuppressLint("NewApi") 
    public void requestProjection() {
        Log.i("SigmaProjection", "projection is:" + mediaProjection
            + "--mresultCode:" + resultCode + "--mIntent:" + resultIntent
            + "hasProjectionPermission:" + hasProjectionPermission);
        if (mediaProjection == null) {
            if (resultCode == 0 || resultIntent == null)
            {
                Log.i("SigmaProjection","startActivityForResult to get the projection...activity is :" + context);
                MaApplication application = (MaApplication) context.getApplicationContext();
                application.requestingProjection = true;
                ((Activity) context).startActivityForResult(projectionManager.createScreenCaptureIntent(), 99); 
            }
            else
            {
                Log.i("SigmaProjection", "get the mprojection ");
                mediaProjection = projectionManager.getMediaProjection(resultCode, resultIntent);
                initProjection();
            }
        }
        else
        {
            initProjection();
        }
        Log.i("SigmaProjection", "mBroadcastReceiver initial");
    }
    
    // Reset when a new FramesInput is made and incremented by the send loop.
    public int frameSeq = 0;
    
    public long bytesSent = 0;
    
    // Wakes and stops the loops, then releases the codec, virtual display and encoder surface and
    // nulls them so startEncoding builds new ones. needStop is only logged.
    @SuppressLint("NewApi")
    public void stopEncoding(boolean needStop)
    {
        Log.i("SigmaProjection", "is real exit and stop: "+ needStop);
        sendLoopRunning = false;
        synchronized (pauseLock)
        {
            pauseLock.notifyAll();
        }
        suspendFlag = 0;
        try
        {
            // A fixed 500 ms pause, not a join, gives the threads time to see the cleared flag;
            // the caller, often the main looper, blocks for it.
            Thread.sleep(500);
            if (framesInput != null)
            {
                framesInput.running = false;
            }
        }
        catch (InterruptedException e1)
        {
            e1.printStackTrace();
        }
        Log.i("SigmaProjection", "framesIputThread encAndSendThread stoped");

        // The codec is released before the virtual display that feeds it. These references are
        // nulled so that startEncoding creates fresh ones.
        if (mediaCodec != null)
        {
            mediaCodec.flush();
            mediaCodec.stop();
            mediaCodec.release();
        }

        if (virtualDisplay != null)
        {
            virtualDisplay.release();
        }
        if (encoderSurface != null)
        {
            encoderSurface.release();
        }
        encoderSurface = null;
        virtualDisplay = null;
        mediaCodec = null;
        framesInput = null;
    }
    
    // Stops encoding, then closes the client and server sockets and interrupts the server thread,
    // nulling each on the connection; any error is logged.
    public void stopProjection()
    {
        Log.i("SigmaProjection", "stop projection...");
        stopEncoding(true);
        try
        {
        	if(connection != null)
        	{
        		Log.i("SigmaProjectionConnection", "stopMyServer");
        		Socket clientSocket = connection.clientSocket;
        		if (clientSocket != null)
        		{
        		    clientSocket.close();
        		    connection.clientSocket = null;
        		}
        		ServerSocket serverSocket = connection.serverSocket;
        		if (serverSocket != null)
        		{
        		    serverSocket.close();
        		    connection.serverSocket = null;
        		}
        		Thread serverThread = connection.serverThread;
        		if (serverThread != null)
        		{
        		    serverThread.interrupt();
        		    connection.serverThread = null;
        		}
        	}
        }
        catch (Exception e)
        {
            Log.e("SigmaProjection", "stop connection", e);
        }
    }
    
    // errorTimes grows by 3 per failed DataChannel write and is compared with maxErrorTimes.
    public int errorTimes = 0;
    public int maxErrorTimes = 300;
    public int missCount = 0;
    // Writes one range of bytes to the socket output stream, or to the DataChannel when there is
    // no stream. With neither it throws NullPointerException, which callers catch.
    public final void sendData(byte[] data, int offset, int len) throws IOException,
        InterruptedException
    {
        synchronized (writeLock)
        {
            if (connection.outputStream == null)
            {
                if (!ProjectionConnection.useDataChannel)
                {
                    throw new NullPointerException("outputStream is null");
                }
                errorTimes = 0;
                // Retry every 3 ms until the channel accepts the data or the budget runs out
                while (!DataChannel.getInstance().write(Arrays.copyOfRange(data, offset, offset+len), false))
                {
                    errorTimes+=3;
                    if (errorTimes > maxErrorTimes)
                    {
                        Log.w("SigmaProjection", "*miss data bytes len: "+len+", errorTimes "+errorTimes);
                        return;
                    }
                    Thread.sleep(3);  
                }
                // Counts DataChannel writes that were accepted.
                missCount++;
            }
            else
            {
                // Flushed per call, so each frame or header reaches the socket immediately.
                connection.outputStream.write(data, offset, len);
                connection.outputStream.flush();
            }
        }
    }
    
    public byte[] sentinel = { 0 };

    // Values sendSuspendData copies into headerBuffer; frameType is copied into packetBuffer byte
    // 7 for each frame.
    public class FrameHeader
    {
        public short headerType = 7;  
        public int reqWidth;
        public int reqHeight;
        public byte quality;
        public int width;
        public int height;
        public byte frameType;
    }
    
    public FrameHeader header;
    
    // Holds the header copy followed by one encoded buffer, so payloads are limited to this size
    // minus 52.
    public byte[] packetBuffer = new byte[8000000];
    
    public byte[] headerBuffer = new byte[52];
    
    // Held by the send loop around each frame send.
    public Object sendLock = new Object();
    
    // Serializes every sendData call across the loop, the helper threads and the main thread.
    public final byte[] writeLock = new byte[] { 0 };
    
    public class MyBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("SigmaProjection", "MyBroadcastReceiver: "+intent);
            Message message = new Message();
            message.what = 107;
            Bundle bundle = new Bundle();
            throw new NullPointerException();
        }
    }
    
    // Runs on the main looper, so messages from the orientation watcher, changeScreenAttribute and
    // releaseAll are handled one at a time there.
    @SuppressLint({ "HandlerLeak", "NewApi" })
    public Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg)
        {
            int what = msg.what;
            Log.i("SigmaProjection", "handleMessage " + what);
            switch (what)
            {
                // Stop: marks projection and connection as not running and tears down the encoder.
                case 101:
                case 106:
                {
                    ((MaApplication) context.getApplicationContext()).projectionRunning = false;
                    connection.connected = false;
                    stopEncoding(true);
                    break;
                }
                // Start: resets lastSuspendFlag so the new loop's resume report is sent, and
                // starts encoding only when not suspended and a projection exists.
                case 100:
                case 105:
                {
                    lastSuspendFlag = -1;
                	capturePaused = false;

                    if (suspendFlag == 0
                            && mediaProjection != null)
                    {
                        startEncoding(true);
                    }
                    if (mediaProjection == null)
                    {
                        Log.i("SigmaProjection", "wait...... projection Authority.....");
                    }
                    Log.i("SigmaProjection", "handleMessage CONNECT_SUCCESS over");
                    break;
                }
                case 102:
                {
                    // With no loop running no pause report would be sent, so suspension is
                    // reported here on a helper thread.
                    if (!sendLoopRunning)
                    {
                        sendSuspendData("CONNECT_CMD_PAUSE failed", 1, true);
                        Log.i("SigmaProjection", "handleMessage CONNECT_CMD_PAUSE failed, not running");
                    }
                    capturePaused = true;
                    Log.i("SigmaProjection",
                        "handleMessage CONNECT_CMD_PAUSE over issendlooprun: "
                            + sendLoopRunning);
                    
                    break;
                }
                case 103:
                {
                    Log.i("SigmaProjection", "issendlooprun issendlooprun CONNECT_CMD_RESUME: " + sendLoopRunning);
                    
                    // Resume: a suspended session restarts fully; a rotation since the encoder was
                    // sized restarts with swapped dimensions; otherwise the paused loop wakes with
                    // a key frame request.
                    if (suspendFlag == 1) 
                    {
                        suspendFlag = 0;
                        capturePaused = false;
                        startEncoding(true);
                        break;
                    }
                    
                    if (lastLandscape != landscape) //处理朝向变换
                    {
                        if (framesInput != null)
                        {
                            framesInput.running = false;
                        }
                        framesInput = null;
                        sendLoopRunning = false;
                        resumeThread();
                        startEncoding(true);
                        
                        break;
            		}
            		
                    needKeyframe = true;
                    resumeThread();
                    
                    Log.i("SigmaProjection", "handleMessage CONNECT_CMD_RESUME over");
                    break;
                }
                case 104:
                {
                    // Key frame: the send loop turns needKeyframe into a sync-frame request on its
                    // next pass.
                    needKeyframe = true;
                    Log.i("SigmaProjection", "handleMessage CONNECT_CMD_KEYFRAME");
                    break;
                }
                case 107:
                {
                    Log.i("SigmaProjection", "handleMessage CONNECT_ORIENTATION_CHANGE 1 "+landscape);
                    Boolean temp = msg.getData().getBoolean("ORIENTATION");
					// landscape is updated even when the loop is stopped or paused, so the next
					// loadEncodeParams picks it up and message 103 sees it differ from
					// lastLandscape.
					if(landscape == temp)
					{
						break;
					}
					landscape = temp;
					if(!sendLoopRunning)
					{
						Log.i("SigmaProjection", "handleMessage CONNECT_ORIENTATION_CHANGE issendlooprun == false");
						break;
					}
                    
                    if (capturePaused)
                    {
                        Log.i("SigmaProjection", "handleMessage CONNECT_ORIENTATION_CHANGE capturepause");
                        break;
                    }
                    Log.i("SigmaProjection", "handleMessage CONNECT_ORIENTATION_CHANGE 3 ");
                    
                    // Reset so the restarted loop's resume report is sent; startEncoding(false)
                    // still stops the old session because the loop is running.
                    lastSuspendFlag = -1;
                    startEncoding(false);
                    
                    break;
                }
                case 108:
                {
                    Log.i("SigmaProjection", "handleMessage CONNECT_CMD_RECORD");
                    // Requests a sync frame from the codec at once rather than waiting for the
                    // send loop.
                    if (Build.VERSION.SDK_INT >= 21 && mediaCodec != null)
                    {
                        Bundle params = new Bundle();
                        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        mediaCodec.setParameters(params);
                    }
                    break;
                }
                default:
                {
                    Log.e("SigmaProjection", "handleMessage err no use command");
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };
    
    // Maps the default display's rotation to 0 to 3 for 0, 90, 180 and 270 degrees; any other
    // value gives 0.
    @SuppressLint("NewApi")
    static public int getScreenRotation(Context context)
    {
        WindowManager windowManager = (WindowManager) context
            .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        
        switch (display.getRotation())
        {
        case Surface.ROTATION_0:
        	return 0;
        case Surface.ROTATION_90:
        	return 1;
        case Surface.ROTATION_180:
        	return 2;
        case Surface.ROTATION_270:
        	return 3;
        default:
        	return 0;
        }

    }
    
    public void startOrientationWatch()
    {
        // A new watcher is started only when none is alive.
        if(orientationThread == null || !orientationThread.isAlive() || orientationThread.isInterrupted())
        {
            orientationThread = new Thread()
            {
                public int lastOrientation = -1;
                @Override
                public void run()
                {
                    // Polls every 2 seconds. The first reading only sets the baseline; later
                    // changes post message 107 with ORIENTATION true for 90 or 270 degrees. An
                    // interrupt from releaseAll ends the loop.
                    boolean isInterrupted = false;
                    while(!isInterrupted)
                    {
                        // Read on every pass, so a context swapped in by getOrCreate is used.
                        Context context = SigmaProjection.this.context;
                        if(context != null)
                        {
                            int orientation = getScreenRotation(context);
                            if(lastOrientation == -1)
                            {
                                lastOrientation = orientation;
                            }
                            else if(orientation != lastOrientation)
                            {
                                //Dispatch orientation change message to internal Handler.
                                Message msg = new Message();
                                msg.what = 107;
                                Bundle bundle = new Bundle();
                                if (orientation == 1 || orientation == 3) {
                                    bundle.putBoolean("ORIENTATION", true);
                                }else{
                                    bundle.putBoolean("ORIENTATION", false);
                                }
                                msg.setData(bundle);
                                SigmaProjection.this.handler.sendMessage(msg);
                                
                                lastOrientation = orientation;
                            }
                        }
                        
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch(InterruptedException exception)
                        {
                            isInterrupted = true;
                        }
                    }
                }
            };
            orientationThread.setName("Project screen orientation");
            orientationThread.setDaemon(true);
            orientationThread.start();
        }
    }
    
    // Clears the pause, reports resume on a helper thread (dropped if already reported), requests
    // a sync frame so the receiver gets a fresh picture, and wakes the send loop from pauseLock.
    @SuppressLint("NewApi")
    public void resumeThread()
    {
        capturePaused = false;
        sendSuspendData("resumeThread resume", 0, true);
        if (mediaCodec != null) 
        {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mediaCodec.setParameters(params);
        }
        synchronized (pauseLock)
        {
            pauseLock.notifyAll();
        }
    }

}
