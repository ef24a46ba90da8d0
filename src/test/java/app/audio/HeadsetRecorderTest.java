package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import app.callbacks.UsbLinkTestBase;
import app.model.Packet;

import com.lornevan.totalcontrol.ap.service.DaemonService;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.MobileServer;

/**
 * A headset plugged in starts the daemon's headset recognition, which plays its tone,
 * records 30 buffers into a WAV file and then reports the headset state to the PC (279) and the
 * Mobile Server (2045).
 */
public class HeadsetRecorderTest extends UsbLinkTestBase {

    @After
    public void clear() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aPluggedHeadsetIsRecognisedAndReported() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return sizeInBytes;
            }
        });
        try (MobileServer mobileServer = new MobileServer()) {
            ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
            DaemonService daemon = Robolectric.buildService(DaemonService.class).create().get();
            assertNotNull(mobileServer.await(2007, 5000));
            HeadsetRecorder recorder = daemon.headsetRecorder;
            new File(recorder.wavPath).delete();
            app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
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

            // Connected with the music volume up: 4.
            Packet report = reply(279);
            assertEquals(4, new JSONObject(new String(report.payload)).getInt("headset_state"));
            assertEquals("{\"insert\":false}", mobileServer.await(2045, 5000).json);
            assertNull(daemon.headsetRecorder);
        }
    }
}
