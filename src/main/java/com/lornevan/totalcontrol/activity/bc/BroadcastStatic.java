package com.lornevan.totalcontrol.activity.bc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lornevan.totalcontrol.root.MaApplication;

import app.net.MessageTask;

/**
 * The app's broadcast helpers, and the manifest receiver of the Wi-Fi auto-connect beacon:
 * "broadcast.action.start.autoconnect" starts a repeating alarm, each alarm runs one beacon
 * (app.net.MessageTask kind 20, which cancels the alarm once connected), and
 * "broadcast.action.stop.autoconnect" cancels it.
 */
public class BroadcastStatic extends BroadcastReceiver {

    /** The action of the auto-connect alarm's broadcast. */
    public static final String ACTION_AUTOCONNECT_ALARM = "broadcast.action.autoconnect.alarm";
    /** Time between two beacons. */
    public static final long AUTOCONNECT_INTERVAL_MS = 5000;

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
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String action = intent.getAction();
        if ("broadcast.action.start.autoconnect".equals(action)) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                    AUTOCONNECT_INTERVAL_MS, alarmIntent(context));
        } else if ("broadcast.action.stop.autoconnect".equals(action)) {
            cancelAlarm(context, alarmManager);
        } else if (ACTION_AUTOCONNECT_ALARM.equals(action)) {
            MaApplication.runTask(new MessageTask(alarmManager, 20, context.getApplicationContext()));
        }
    }
}
