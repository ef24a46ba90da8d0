package com.lornevan.totalcontrol.ap.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import app.device.SoundDisplayUtil;

/**
 * Applies one setStreamVolume from intent extras, then closes right away.
 */
public class ActivitySetStreamVolume extends BaseActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Intent intent = getIntent();
    // -10 marks a missing extra. Only stream is checked, so index and flags are passed through as
    // -10 if they are absent.
    int stream = intent.getIntExtra("KEY_STREAM", -10);
    int index = intent.getIntExtra("KEY_INDEX", -10);
    int flags = intent.getIntExtra("KEY_FLAGS", -10);
    Log.i("ActivitySetStreamVolume", "stream " + stream +
        ", index " + index +
        ", flags " + flags);

    if (-10 != stream) {
      try {
        AudioManager audioManager = SoundDisplayUtil.getInstance(getApplicationContext()).audioManager;
        if (audioManager != null) {
          audioManager.setStreamVolume(stream, index, flags);
        }
      } catch (Exception e) {
        Log.e("ActivitySetStreamVolume", "setStreamVolume:", e);
      }
    }
    // Finishes whether or not the volume call succeeded.
    finish();
  }

}
