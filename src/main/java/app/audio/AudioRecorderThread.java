package app.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The audio sender of one PC connection. It waits until the reader has set the sample rate
 * ({"audio_bit":rate}), records from the microphone with AudioRecord (stereo, PCM 16-bit) and
 * writes each buffer to the channel as a 4-byte big-endian length and the PCM bytes, until the
 * channel closes, the reader ends (readyFlag 2), or close() is called.
 */
public final class AudioRecorderThread extends Thread {
    public final AudioRecorderThread2 owner;
    public final SocketChannel channel;
    public boolean closed = false;

    public AudioRecorderThread(AudioRecorderThread2 owner, SocketChannel channel) {
        this.owner = owner;
        this.channel = channel;
        setName("AudioRecorderThread");
        setDaemon(true);
    }

    public final void close() {
        closed = true;
        interrupt();
    }

    private boolean active() {
        return !closed && !owner.exiting && owner.readyFlag[0] != 2 && channel.isOpen();
    }

    @Override
    public final void run() {
        AudioRecord record = null;
        try {
            int rate;
            synchronized (owner.sampleRateRef) {
                while (owner.sampleRateRef[0] == AudioRecorderThread2.sampleRates[6] && active()) {
                    owner.sampleRateRef.wait(500L);
                }
                rate = owner.sampleRateRef[0];
            }
            if (!active()) {
                return;
            }
            int size = owner.bufferSize > 0 ? owner.bufferSize
                    : AudioRecord.getMinBufferSize(rate, owner.channelConfig, owner.audioFormat);
            if (size <= 0) {
                size = 4096;
            }
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, owner.channelConfig, owner.audioFormat, size);
            owner.audioRecord = record;
            record.startRecording();
            Log.i("AudioRecorderThread", "record audio: rate " + rate + ", buffer " + size + ".");
            byte[] pcm = new byte[size];
            ByteBuffer frame = ByteBuffer.allocate(4 + size);
            while (active()) {
                int read = record.read(pcm, 0, size);
                if (read < 0) {
                    Log.e("AudioRecorderThread", "read audio: " + read);
                    break;
                }
                if (read == 0) {
                    continue;
                }
                frame.clear();
                frame.putInt(read);
                frame.put(pcm, 0, read);
                frame.flip();
                while (frame.hasRemaining()) {
                    channel.write(frame);
                }
            }
        } catch (Exception e) {
            Log.e("AudioRecorderThread", "send audio:", e);
        } finally {
            if (record != null) {
                if (owner.audioRecord == record) {
                    owner.releaseAudioRecord();
                } else {
                    record.release();
                }
            }
            Log.w("AudioRecorderThread", "WriteThread exit!");
        }
    }
}
