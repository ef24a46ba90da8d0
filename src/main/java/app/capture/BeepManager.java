/*
 * Holds the beep and vibrate settings for a capture screen and builds a MediaPlayer that plays the
 * beep sound once at low volume. close releases whatever player is stored in the player field and
 * then clears it, so a second close does nothing.
 */
package app.capture;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.thirdpart.TDC.CaptureActivity;

import java.io.Closeable;
import java.io.IOException;

public final class BeepManager implements Closeable {
    public final CaptureActivity activity;
    public MediaPlayer player = null;
    public boolean playBeep;
    public final boolean vibrate;

    public BeepManager(CaptureActivity activity2, boolean playBeep, boolean vibrate) {
        this.activity = activity2;
        this.playBeep = playBeep;
        this.vibrate = vibrate;
    }

    public static MediaPlayer createPlayer(CaptureActivity activity2) {
        MediaPlayer player2 = new MediaPlayer();
        try {
            // The descriptor is closed in the finally block after setDataSource has taken its
            // offset and length, even if that call throws.
            AssetFileDescriptor openRawResourceFd = activity2.getResources().openRawResourceFd(R.raw.beep);
            try {
                player2.setDataSource(openRawResourceFd.getFileDescriptor(), openRawResourceFd.getStartOffset(), openRawResourceFd.getLength());
            } finally {
                openRawResourceFd.close();
            }
            player2.setAudioStreamType(3);
            player2.setLooping(false);
            player2.setVolume(0.1f, 0.1f);
            player2.prepare();
            return player2;
        } catch (IOException ioe) {
            player2.release();
            return null;
        }
    }

    @Override
    public final synchronized void close() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }
}
