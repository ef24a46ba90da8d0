package app.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** J7: headset recognition plays its tone, records 30 buffers and leaves them as a WAV file. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetRecorderTest {

    @After
    public void clear() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void theRecordingEndsAsAWavFile() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return sizeInBytes;
            }
        });
        HeadsetRecorder recorder = new HeadsetRecorder(RuntimeEnvironment.getApplication());
        new File(recorder.wavPath).delete();
        recorder.start();
        // Message 2 starts the tone; the recording begins once the tone has played.
        for (int i = 0; i < 100 && recorder.thread == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        recorder.recordThread.join(5000);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        File wav = new File(recorder.wavPath);
        assertEquals(44 + 30 * 4096, wav.length());
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(wav)) {
            in.read(head);
        }
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(head, 8, 4, "US-ASCII"));
        recorder.stop();
    }
}
