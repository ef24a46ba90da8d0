package com.android.billingclient.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The API-level calls of receiver registration and notification channels.
 */
public class c0_2 {

    /** API 33 and later: the receiver also takes broadcasts from other apps and the shell. */
    public static Intent e(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** API 26 to 32: the flags form with no flags. */
    public static Intent B(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, 0);
    }

    /** Whether notification channels exist on this release. */
    public static boolean l() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static NotificationChannel b(String id, CharSequence name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /** No sound for the service's ongoing notification. */
    public static void o(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /** No vibration either. */
    public static void D(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
