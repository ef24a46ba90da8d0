package android.support.v4.media;

import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lornevan.totalcontrol.root.MaApplication;

import org.json.JSONObject;

import projection.ScreenMirrorEncoder;

/**
 * Handler of the H.264/H.265 encoder: 1 rotation changed (restart at the new orientation), 2
 * pause and 3 resume (option request), 4 with arg1 1 tells the PC the new attributes are in force,
 * 100 restart, 108 ask the codec for a key frame.
 */
public final class MirrorEncoderHandler extends Handler {
    public final ScreenMirrorEncoder encoder;
    public final MaApplication application;

    public MirrorEncoderHandler(ScreenMirrorEncoder encoder, Looper looper, MaApplication application) {
        super(looper);
        this.encoder = encoder;
        this.application = application;
    }

    @Override
    public final void handleMessage(Message msg) {
        ScreenMirrorEncoder enc = encoder;
        switch (msg.what) {
            case 1:
                Log.i("ProjectionH264", "rotation changed to " + msg.arg1 + ".");
                if (enc.capturePaused) {
                    enc.configDirty = true;
                } else if (enc.mediaCodec != null) {
                    enc.initialAndRun2();
                }
                break;
            case 2:
                // Paused: output is dropped, and the PC gets a header-only packet with suspend 1.
                enc.capturePaused = true;
                queueStatus(enc, 1);
                break;
            case 3:
                enc.capturePaused = false;
                if (enc.configDirty || enc.mediaCodec == null) {
                    enc.initialAndRun2();
                } else {
                    queueStatus(enc, 0);
                    requestSyncFrame(enc);
                }
                break;
            case 4:
                if (msg.arg1 == 1) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("result", true);
                        MaApplication.sendMessage(1028, json.toString());
                    } catch (Exception e) {
                        Log.e("ProjectionH264", "report attribute:", e);
                    }
                }
                break;
            case 100:
                enc.initialAndRun2();
                break;
            case 108:
                requestSyncFrame(enc);
                break;
            default:
                break;
        }
    }

    /** Queues a copy of the last status header with the suspend byte set. */
    private static void queueStatus(ScreenMirrorEncoder enc, int suspend) {
        byte[] outData = new byte[52];
        System.arraycopy(enc.header, 0, outData, 0, 52);
        outData[4] = (byte) suspend;
        enc.encodeInfo.suspend = (byte) suspend;
        enc.sendQueue.offer(outData);
    }

    private static void requestSyncFrame(ScreenMirrorEncoder enc) {
        MediaCodec codec = enc.mediaCodec;
        if (codec == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
        } catch (Exception e) {
            Log.e("ProjectionH264", "request sync frame:", e);
        }
    }
}
