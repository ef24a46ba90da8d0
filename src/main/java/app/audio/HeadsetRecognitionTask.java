package app.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.google.android.material.textfield.ToneTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class HeadsetRecognitionTask implements Runnable {
    public final int mode;
    public final HeadsetRecorder owner;

    // Locks whose tone playback has started and not yet been consumed by the recording thread
    private static final Set<Object> toneStarted =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    public HeadsetRecognitionTask(HeadsetRecorder headsetRecorder, int mode) {
        this.mode = mode;
        this.owner = headsetRecorder;
    }

    private final void recordAudio() {
        HeadsetRecorder headsetRecorder = this.owner;
        if (headsetRecorder.pcmFile.exists()) {
            headsetRecorder.pcmFile.delete();
        }
        try {
            if (!headsetRecorder.pcmFile.createNewFile()) {
                Log.i("RecognitionHeadset", "create [" + headsetRecorder.pcmFile.getAbsolutePath() + "] failed!");
                return;
            }
            headsetRecorder.outputStream = new FileOutputStream(headsetRecorder.pcmFile);
        } catch (IOException e) {
            Log.e("RecognitionHeadset", "new file", e);
            return;
        }
        try {
            headsetRecorder.audioRecord = new AudioRecord(1, 8000, 12, 2, headsetRecorder.bufferSize * 2);
            headsetRecorder.audioRecord.startRecording();
        } catch (Exception e) {
            Log.e("RecognitionHeadset", "init AudioRecord", e);
            Log.i("RecognitionHeadset", "init AudioRecord failed! \n" + e.getMessage());
            headsetRecorder.handler.sendEmptyMessage(1);
            headsetRecorder.handler.sendEmptyMessage(5);
            return;
        }
        try {
            byte[] buffer = new byte[4096];
            headsetRecorder.handler.sendEmptyMessageDelayed(2, 0L);
            headsetRecorder.handler.sendEmptyMessageDelayed(1, 1000L);
            int count;
            // Wait until the tone playback has started before recording
            synchronized (headsetRecorder.lock) {
                Log.i("RecognitionHeadset", "wait audio play...");
                while (!toneStarted.remove(headsetRecorder.lock)) {
                    headsetRecorder.lock.wait();
                }
                Log.i("RecognitionHeadset", "wait audio play over.");
                count = 0;
            }
            while (!headsetRecorder.stopped) {
                AudioRecord audioRecord = headsetRecorder.audioRecord;
                if (audioRecord == null || count >= 30) {
                    break;
                }
                try {
                    int read = audioRecord.read(buffer, 0, 4096);
                    Log.i("RecognitionHeadset", "read data len from audio hardwar:" + read);
                    if (read > 0) {
                        headsetRecorder.outputStream.write(buffer, 0, read);
                    } else if (read <= 0 || read == -3) {
                        Log.e("RecognitionHeadset", "read pcm date length " + read);
                        break;
                    }
                    count++;
                } catch (Exception e) {
                    Log.e("RecognitionHeadset", "Read PCM data failed:", e);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("RecognitionHeadset", "", e);
        } finally {
            FileOutputStream fileOutputStream = headsetRecorder.outputStream;
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                headsetRecorder.outputStream = null;
            }
            if (!headsetRecorder.stopped) {
                File file = new File(headsetRecorder.wavPath);
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                    if (file.createNewFile()) {
                        HeadsetRecorder.convertPcmToWav(headsetRecorder.pcmPath, headsetRecorder.wavPath);
                    } else {
                        Log.e("RecognitionHeadset", "create " + headsetRecorder.wavPath + " failed!");
                    }
                } catch (IOException e) {
                    Log.e("RecognitionHeadset", "pcm translate wav", e);
                }
                headsetRecorder.handler.sendEmptyMessage(3);
            }
            Log.i("RecognitionHeadset", "exit record autio.");
        }
    }

    private void playTone() {
        HeadsetRecorder headsetRecorder = this.owner;
        ToneTrack tone = new ToneTrack();
        tone.samples = new byte[44100];
        headsetRecorder.toneTrack = tone;
        try {
            AudioTrack oldTrack = (AudioTrack) tone.audioTrack;
            if (oldTrack != null) {
                oldTrack.stop();
                ((AudioTrack) tone.audioTrack).release();
                tone.audioTrack = null;
            }
        } catch (Exception ignored) {
        }
        tone.periodSamples = 110;
        tone.bytesPerWrite = 44000;
        tone.audioTrack = new AudioTrack(3, 44100, 12, 3, tone.bytesPerWrite, 1);
        // Fill the buffer with a sine wave whose period is tone.periodSamples samples
        byte[] samples = (byte[]) tone.samples;
        int period = tone.periodSamples;
        int length = tone.bytesPerWrite;
        for (int i = 0; i < length; i++) {
            samples[i] = (byte) (int) ((1.0 - Math.sin(i % period * 1.0 / period * 6.283)) * 127.0);
        }
        tone.samples = samples;
        AudioTrack track = (AudioTrack) tone.audioTrack;
        if (track != null) {
            track.play();
        }
        boolean notified = false;
        while (true) {
            HeadsetRecorder recorder = this.owner;
            if (recorder.stopped || recorder.thread.isInterrupted()) {
                break;
            }
            Log.i("RecognitionHeadset", "audioTrackManager.play().......");
            ToneTrack current = this.owner.toneTrack;
            AudioTrack currentTrack = (AudioTrack) current.audioTrack;
            if (currentTrack != null) {
                currentTrack.write((byte[]) current.samples, 0, current.bytesPerWrite);
            }
            Log.i("RecognitionHeadset", "audioTrackManager.play() over.......");
            if (!notified) {
                synchronized (this.owner.lock) {
                    toneStarted.add(this.owner.lock);
                    this.owner.lock.notifyAll();
                    notified = true;
                }
            }
        }
        this.owner.thread = null;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                recordAudio();
                break;
            default:
                playTone();
                break;
        }
    }
}
