/*
 * Runs the foreground service that receives a screen-capture consent result and hands it to the
 * projection connection. The starting intent carries requestCode, resultCode and the consent data.
 * onStartCommand first posts an ongoing notification on Android 8.0 and later, with a layout
 * chosen by requestCode. It then passes the result to the ProjectionServerConnection singleton and
 * wakes threads waiting in AudioRecorderThread2. The foreground step comes first because Android
 * 10 and later expect a media-projection foreground service to be running before a projection is
 * obtained.
 */
package com.lornevan.totalcontrol.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import projection.ProjectionServerConnection;

import com.android.billingclient.api.c0_2;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;

import androidx.core.app.NotificationCompat;

import app.audio.AudioRecorderThread2;

public class ServiceProjection extends Service
{
    private static final String TAG = "ServiceProjection";
    /**
     * Consent result code from the starting intent, or -1 when the extra is absent.
     */
    public int resultCode;
    /**
     * Consent data intent for the projection connection; null when the "data" extra is absent.
     */
    public Intent projectionData;
    /**
     * Chooses both the notification style and how the consent is applied; only 1, 2 and 3 are
     * handled, and a missing extra gives -1, which falls to the default branch.
     */
    public int requestCode;

    @Override
    public final IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "onCreate()");
    }

    @Override
    public final void onDestroy()
    {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system passes a null intent when it restarts a service after its process was killed.
        // No consent data exists then, so the service stops itself.
        if (intent == null)
        {
            Log.e(TAG, "### Intent is null, stopping service.");
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // Read before the notification is built, because codes 2 and 3 get the custom layout with
        // a stop control.
        requestCode = intent.getIntExtra("requestCode", -1);
        // Below Android 8.0 no notification is posted and the service never enters the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = getString(R.string.casting);
            c0_2.l();
            NotificationChannel channel = c0_2.b(getPackageName(), appName);
            c0_2.o(channel);
            c0_2.D(channel);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel id is the package name, which both builders below pass as their channel
            // id.
            notificationManager.createNotificationChannel(channel);


            // Tapping the plain notification brings the existing container activity forward
            // instead of stacking a new copy.
            Intent intent2 = new Intent(getApplicationContext(), ContainerActivityGroup.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Notification notify;
            if (requestCode != 2 && requestCode != 3) {
                PendingIntent contentIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getPackageName());
                builder.setOngoing(true);
                builder.setSmallIcon(R.mipmap.tc_logo);
                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.tc_logo);
                builder.setLargeIcon(logo);
                builder.setContentTitle(appName);
                builder.setContentText("");
                builder.setContentIntent(contentIntent2);
                builder.setAutoCancel(false);
                builder.setPriority(1);
                builder.setCategory("service");
                notify = builder.build();
            } else {
                // Codes 2 and 3 use a compact and an expanded custom view; only the expanded view
                // carries the stop control.
                RemoteViews contentRemoteViews = new RemoteViews(getPackageName(), R.layout.projection_notification);
                RemoteViews expandedRemoteViews = new RemoteViews(getPackageName(), R.layout.projection_notification_expand);
                // Tapping img_stop sends this action as a broadcast, so ending the cast depends on
                // a receiver registered for it.
                Intent intentClose = new Intent("BROADCAST_ACTION_STOP_PROJECTION_CAST");
                PendingIntent contentIntent3 = PendingIntent.getBroadcast(getApplicationContext(), 1, intentClose, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                expandedRemoteViews.setOnClickPendingIntent(R.id.img_stop, contentIntent3);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getPackageName());
                builder.setOngoing(true);
                builder.setSmallIcon(R.mipmap.tc_logo);
                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.tc_logo);
                builder.setLargeIcon(logo);
                builder.setAutoCancel(false);
                builder.setPriority(1);
                builder.setCategory("service");
                builder.setCustomContentView(contentRemoteViews);
                builder.setCustomHeadsUpContentView(expandedRemoteViews);
                builder.setCustomBigContentView(expandedRemoteViews);
                notify = builder.build();
            }
            // Replaces the builder's flags outright, so the notification cannot be swiped away or
            // cleared while casting.
            notify.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 and later need the media projection type declared here. Id 18
                // identifies the notification, so a later startForeground with 18 replaces it.
                startForeground(18, notify, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(18, notify);
            }
        }

        Log.i(TAG, intent.toString());
        resultCode = intent.getIntExtra("resultCode", -1);
        projectionData = intent.getParcelableExtra("data");
        MaApplication app = (MaApplication) getApplication();
        switch (requestCode) {
            case 1: {
                ProjectionServerConnection connection = ProjectionServerConnection.getInstance(app);
                // A consent result makes one projection only, so with launchProjection the
                // projection is made by onActivityResult2 alone.
                if (intent.hasExtra("launchProjection") &&
                        intent.getBooleanExtra("launchProjection", false)) {
                    connection.onActivityResult2(requestCode, resultCode, projectionData);
                } else {
                    connection.resultCode = resultCode;
                    connection.resultIntent = projectionData;
                    connection.projectionManager = (MediaProjectionManager) app.getSystemService(MEDIA_PROJECTION_SERVICE);
                    connection.mediaProjection = connection.projectionManager.getMediaProjection(resultCode, connection.resultIntent);
                }
                // Threads blocked in AudioRecorderThread2 resume only after the consent has been
                // handed to the connection.
                AudioRecorderThread2.wakeWaiters();
                break;
            }
            case 3:
            case 2: {
                ProjectionServerConnection connection = ProjectionServerConnection.getInstance(app);
                connection.onActivityResult2(requestCode, resultCode, projectionData);
                AudioRecorderThread2.wakeWaiters();
                break;
            }
            // Any other code, including -1 from a missing extra, leaves the notification posted
            // and the service running.
            default : {
                Log.e(TAG, "Unknown request code: " + requestCode);
            }
        }
        // Restart behaviour is whatever Service's default returns for these arguments.
        return super.onStartCommand(intent, flags, startId);
    }

}
