package platform.compat;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.view.WindowInsets;

import com.lornevan.totalcontrol.ap.service.DaemonService;

import java.util.concurrent.Executor;

/**
 * Every method wraps a call that exists only from API level 29, so callers must check the SDK
 * version first.
 */
public abstract class PlatformCompat {

  public static void applySystemGestureInsets(WindowInsets.Builder builder, Insets value) {
    builder.setSystemGestureInsets(value);
  }

  public static void applyMandatorySystemGestureInsets(WindowInsets.Builder builder, Insets value) {
    builder.setMandatorySystemGestureInsets(value);
  }

  public static void applyTappableElementInsets(WindowInsets.Builder builder, Insets value) {
    builder.setTappableElementInsets(value);
  }

  public static android.media.AudioPlaybackCaptureConfiguration.Builder createPlaybackCaptureBuilder(android.media.projection.MediaProjection mediaProjection) { return new android.media.AudioPlaybackCaptureConfiguration.Builder(mediaProjection); }
  public static android.view.WindowInsets.Builder newWindowInsetsBuilder() { return new android.view.WindowInsets.Builder(); }
  public static WindowInsets.Builder copyWindowInsetsBuilder(WindowInsets windowInsets) { return new android.view.WindowInsets.Builder(windowInsets); }
  /**
   * Usage 1 is AudioAttributes.USAGE_MEDIA; capture picks up only playback whose usage was added
   * to the builder.
   */
  public static void addMediaUsage(android.media.AudioPlaybackCaptureConfiguration.Builder builder) { builder.addMatchingUsage(1); }
  public static void setPlaybackCaptureConfig(android.media.AudioRecord.Builder builder, android.media.AudioPlaybackCaptureConfiguration audioPlaybackCaptureConfiguration) { builder.setAudioPlaybackCaptureConfig(audioPlaybackCaptureConfiguration); }
  public static void applySystemWindowInsets(android.view.WindowInsets.Builder builder, Insets insets) { builder.setSystemWindowInsets(insets); }

  /**
   * Notification id 15 must stay nonzero, because startForeground rejects id 0; repeated calls
   * replace the same notification.
   */
  public static void startForegroundCompat(DaemonService service, Notification notification) {
    // 16 = FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
    service.startForeground(15, notification, 16);
  }

  /**
   * Flag value 4225 is 1 + 128 + 4096, one bit for each flag listed below.
   */
  public static boolean bindServiceCompat(Context context, Intent intent, Executor executor, ServiceConnection indexException) {
    // BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY | BIND_INCLUDE_CAPABILITIES
    return context.bindService(intent, 4225, executor, indexException);
  }

  /**
   * Usage 14 is AudioAttributes.USAGE_GAME.
   */
  public static void addGameUsage(android.media.AudioPlaybackCaptureConfiguration.Builder builder) { builder.addMatchingUsage(14); }
  public static void applyStableInsets(android.view.WindowInsets.Builder builder, Insets stableInsets) { builder.setStableInsets(stableInsets); }
  /**
   * Usage 0 is AudioAttributes.USAGE_UNKNOWN, the default for players that set no usage.
   */
  public static void addUnknownUsage(android.media.AudioPlaybackCaptureConfiguration.Builder builder) { builder.addMatchingUsage(0); }
}
