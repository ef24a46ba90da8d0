package com.lornevan.totalcontrol.ap.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppReceiver;

import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;
import com.lornevan.totalcontrol.root.MaApplication;

import lock.LockManager;

/**
 * Blank activity that is started through a shell command on Android 11 and later. Its onResume
 * wakes the thread waiting in launchForSkip.
 */
public class ActivityEmptyForSkip extends BaseActivity {
  public AppReceiver finishReceiver;

  /**
   * Does nothing below Android 11, matching launchForSkip, which also only starts the activity
   * there.
   */
  public static void sendFinishBroadcast(MaApplication app) {
    // For Android 11+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Intent intent = new Intent("broadcast.ActivityEmptyForSkip.finish");
      BroadcastStatic.sendToOwnPackage(app, intent);
    }
  }

  /**
   * Blocks the calling thread for up to 3000 ms while waiting on LockManager.emptySkipLock. It
   * returns after that timeout even if the activity never resumed.
   */
  public static void launchForSkip(MaApplication app) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      String cmd = "am start -n " + app.getPackageName() + "/" + app.getPackageName() + ".ap.activity.ActivityEmptyForSkip";
      MaApplication.postCommand(24, 5000L, cmd, false);
      byte[] lock = LockManager.emptySkipLock;
      synchronized (lock) {
        try {
          lock.wait(3000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    finishReceiver = new AppReceiver(this, 5);
    IntentFilter filter = new IntentFilter("broadcast.ActivityEmptyForSkip.finish");
    MaApplication.registerReceiverCompat(this, finishReceiver, filter);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    if (finishReceiver != null) {
      try {
        unregisterReceiver(finishReceiver);
      } catch (Throwable e) {
        Log.e(logTag, "unregisterReceiver():", e);
        return;
      }
      finishReceiver = null;
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Wakes the caller waiting in launchForSkip.
    LockManager.releaseEmptySkipLock();
  }
}
