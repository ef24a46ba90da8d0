package com.lornevan.totalcontrol.activity.bc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's broadcast helpers and the receiver of its Wi-Fi auto-connect alarm.
 */
public class BroadcastStatic extends BroadcastReceiver {

    /** The action of the auto-connect alarm's broadcast. */
    public static final String ACTION_AUTOCONNECT_ALARM = "broadcast.action.autoconnect.alarm";

    public static void send(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /** Sends intent to this app's own receivers only. */
    public static void sendToOwnPackage(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, BroadcastStatic.class).setAction(ACTION_AUTOCONNECT_ALARM);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelAlarm(Context context, AlarmManager alarmManager) {
        alarmManager.cancel(alarmIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
