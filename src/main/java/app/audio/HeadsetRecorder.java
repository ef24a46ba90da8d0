package app.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.material.textfield.ToneTrack;

import app.callbacks.CallbackHost;
import app.config.RuntimeConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Headset recognition: plays a tone (task mode 1) while recording 30 buffers from the microphone
 * (task mode 0) into a PCM file, then writes it as a WAV file next to it. Handler messages: 2
 * start the tone, 1 stop the tone, 3 recording done, 5 recording failed. Either end reports the
 * headset state, as the system's headset-plug broadcast last gave it, through the owning
 * DaemonService (CallbackHost.onHeadsetChanged).
 */
public final class HeadsetRecorder {
    public final Context context;
    public final String pcmPath;
    public final String wavPath;
    public final File pcmFile;
    public FileOutputStream outputStream;
    public AudioRecord audioRecord;
    public final int bufferSize;
    public final Object lock = new Object();
    public boolean stopped;
    public ToneTrack toneTrack;
    public Thread thread;
    public Thread recordThread;
    public final Handler handler;

    public HeadsetRecorder(Context context) {
        this.context = context;
        pcmPath = RuntimeConfig.path("/sdcard/tc/recognition_headset.pcm");
        wavPath = RuntimeConfig.path("/sdcard/tc/recognition_headset.wav");
        pcmFile = new File(pcmPath);
        pcmFile.getParentFile().mkdirs();
        bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        if (thread == null) {
                            thread = new Thread(new HeadsetRecognitionTask(HeadsetRecorder.this, 1), "RecognitionHeadsetTone");
                            thread.start();
                        }
                        break;
                    case 1:
                        stopTone();
                        break;
                    case 3:
                        Log.i("RecognitionHeadset", "recognition audio saved: " + wavPath);
                        releaseRecord();
                        reportHeadset();
                        break;
                    case 5:
                        Log.e("RecognitionHeadset", "recognition failed: no audio record.");
                        releaseRecord();
                        reportHeadset();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /** Starts one recognition run unless one is already running. */
    public final synchronized void start() {
        if (recordThread != null && recordThread.isAlive()) {
            return;
        }
        stopped = false;
        recordThread = new Thread(new HeadsetRecognitionTask(this, 0), "RecognitionHeadsetRecord");
        recordThread.start();
    }

    public final void stop() {
        stopped = true;
        stopTone();
        releaseRecord();
    }

    private void stopTone() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
        ToneTrack tone = toneTrack;
        if (tone != null && tone.audioTrack != null) {
            try {
                ((AudioTrack) tone.audioTrack).stop();
                ((AudioTrack) tone.audioTrack).release();
            } catch (Exception e) {
                Log.w("RecognitionHeadset", "stop tone:", e);
            }
            tone.audioTrack = null;
        }
    }

    private void reportHeadset() {
        Intent plug = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        new CallbackHost(context, 0).onHeadsetChanged(plug != null && plug.getIntExtra("state", 0) == 1);
    }

    private void releaseRecord() {
        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            try {
                record.stop();
            } catch (Exception ignored) {
            }
            record.release();
        }
    }

    /** Writes the PCM file (8 kHz, stereo, 16-bit) as a WAV file with a 44-byte header. */
    public static void convertPcmToWav(String pcmPath, String wavPath) throws IOException {
        File pcm = new File(pcmPath);
        long dataLength = pcm.length();
        int sampleRate = 8000;
        int channels = 2;
        int byteRate = sampleRate * channels * 2;
        FileInputStream in = new FileInputStream(pcm);
        FileOutputStream out = new FileOutputStream(wavPath);
        try {
            byte[] header = new byte[44];
            writeAscii(header, 0, "RIFF");
            writeIntLe(header, 4, (int) (dataLength + 36));
            writeAscii(header, 8, "WAVE");
            writeAscii(header, 12, "fmt ");
            writeIntLe(header, 16, 16);
            header[20] = 1;
            header[22] = (byte) channels;
            writeIntLe(header, 24, sampleRate);
            writeIntLe(header, 28, byteRate);
            header[32] = (byte) (channels * 2);
            header[34] = 16;
            writeAscii(header, 36, "data");
            writeIntLe(header, 40, (int) dataLength);
            out.write(header);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void writeAscii(byte[] b, int off, String s) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void writeIntLe(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
