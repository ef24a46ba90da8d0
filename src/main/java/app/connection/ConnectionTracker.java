/*
 * Wraps binding to and unbinding from services so that common failures give a false result or are
 * swallowed rather than crashing the caller. For an explicit intent, bindSafely first reads the
 * target package's application flags and refuses to bind when the stopped bit is set. unbindSafely
 * ignores three exception types from unbindService.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.emoji2.text.AppContextHolder;

import app.input.EmojiHolder;
import platform.compat.PlatformCompat;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public final class ConnectionTracker {
  public static final Object LOCK = new Object();
  public static volatile ConnectionTracker instance;

  /**
   * Only the three listed exception types are swallowed; any other exception still reaches the
   * caller.
   */
  public final void unbindSafely(
       Context context,  ServiceConnection connection) {
    try {
      context.unbindService(connection);
    } catch (IllegalArgumentException
        | IllegalStateException
        | NoSuchElementException unused) {
      // Unbinding is best effort; failures are ignored.
    }
  }

  public final boolean bindSafely(
       Context context,  String s,  Intent intent,  ServiceConnection connection, Executor executor) {
    boolean isPackageStopped;
    // Only explicit intents are checked; with no component set, the stopped check is skipped and
    // binding goes ahead.
    ComponentName component = intent.getComponent();
    if (component != null) {
      String packageName = component.getPackageName();
      "com.google.android.gms".equals(packageName);
      try {
        AppContextHolder holder = EmojiHolder.getAppContextHolder(context);
        // This code treats bit 2097152 of ApplicationInfo.flags as the stopped bit, matching the
        // warning below; for example, flags 2097153 has it set and blocks the bind.
        if ((holder.context.getPackageManager().getApplicationInfo(packageName, 0).flags & 2097152) != 0) {
          isPackageStopped = true;
        } else {
          isPackageStopped = false;
        }
      } catch (PackageManager.NameNotFoundException e) {
        isPackageStopped = false;
      }
      if (isPackageStopped) {
        Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
        return false;
      }
    }
    if (executor == null) {
      executor = null;
    }
    // The executor-based bind is used only on API 29 or later with a non-null executor; otherwise
    // bindService is called with the fixed flags 4225 and the executor is ignored.
    if (Build.VERSION.SDK_INT >= 29 && executor != null) {
      return PlatformCompat.bindServiceCompat(context, intent, executor, connection);
    }
    return context.bindService(intent, connection, 4225);
  }
}
