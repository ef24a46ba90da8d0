package app.device;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

/**
 * Sound and screen-brightness state of the phone, one instance per process.
 */
public class SoundDisplayUtil {

    private static SoundDisplayUtil instance;

    public final Context context;
    public final AudioManager audioManager;

    private SoundDisplayUtil(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized SoundDisplayUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SoundDisplayUtil(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isAutoBrightness() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    /** The music stream's volume index (0 is silent). */
    public int getMusicVolumeUnmuted() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** The screen brightness setting (0-255), 255 when it cannot be read. */
    public static int getScreenBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }
}
