package com.lornevan.totalcontrol.ap.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.audio.HeadsetRecorder;
import app.callbacks.ProtocolHandler;
import app.comm.ControlSocket;
import app.comm.ControlSocketThread;
import app.comm.TaskThread;
import app.config.RuntimeConfig;
import app.device.DeviceUtil;

/**
 * The agent's long-lived service: it starts the PC control socket (ControlSocket), the LAN
 * discovery responder (UDP 11032, TaskThread kind 4) and the viewer discovery responder
 * (UDP 5559, ControlSocketThread mode 1), and keeps the agent's log file.
 */
public class DaemonService extends Service {

    /** The log file under the app's base folder; the upgrade clean-up keeps it. */
    public static final String LOG_FILE = "apkLog.txt";

    public MaApplication application;
    public int headsetState;
    public TaskThread discoveryThread;
    public ControlSocketThread viewerDiscoveryThread;
    /**
     * Headset recognition, run on the broadcast broadcast.action.trigger.recognition.headset and
     * on the system's headset-plug broadcast; each run ends by reporting the headset state
     * (CallbackHost.onHeadsetChanged), which clears it.
     */
    public HeadsetRecorder headsetRecorder;
    public BroadcastReceiver headsetReceiver;
    /** Sends the headset state to the PC on the native path. */
    public ProtocolHandler dataSender;

    /** Logs msg under tag and appends it, timed, to the log file. */
    public static synchronized void log(String tag, String msg) {
        Log.i(tag, msg);
        if (RuntimeConfig.baseDir == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag + ": " + msg + "\n";
        try (FileWriter out = new FileWriter(RuntimeConfig.path(RuntimeConfig.baseDir + "/" + LOG_FILE), true)) {
            out.write(line);
        } catch (IOException e) {
            Log.e("DaemonService", "write log:", e);
        }
    }

    /**
     * Reports the foreground app (ProtocolHandler.buildAppInfo) to the PC over the native path, as the
     * app list 108 that USBService sends on connect (most recent first), with the foreground app alone.
     */
    public static void sendJsonMessage(ProtocolHandler nativeClient, JSONObject appInfo) {
        byte[] data = new JSONArray().put(appInfo).toString().getBytes();
        nativeClient.postBytes(data, 108, data.length);
    }

    /**
     * Without usage access the foreground app is read from the window dump: the shell command's
     * reply comes back as sub-code 2 (USBService.handleCommandResult), which reports it.
     */
    public static void queryForegroundApp(MaApplication app) {
        MaApplication.postCommand(2, 3000L, "dumpsys window | grep mCurrentFocus", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (MaApplication) getApplication();
        // Started as a foreground service on O and later, so it must enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = DeviceUtil.createNotification(this, getString(R.string.text_foreground_service_title),
                    getString(R.string.text_foreground_service_content), BitmapFactory.decodeResource(getResources(), R.mipmap.tc_logo));
            // It replaces USBService's notification 15, so it opens the app as that one does.
            notification.contentIntent = android.app.PendingIntent.getActivity(this, 0, new Intent(this, com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup.class)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(15, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(15, notification);
            }
        }
        ControlSocket.getInstance(application, this);
        discoveryThread = new TaskThread(this, this);
        discoveryThread.start();
        viewerDiscoveryThread = new ControlSocketThread(this, 1);
        viewerDiscoveryThread.start();
        dataSender = ProtocolHandler.getInstance(this, application);
        headsetRecorder = new HeadsetRecorder(this);
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The headset-plug broadcast is sticky: the state held at registration is no change.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                if (headsetRecorder == null) {
                    headsetRecorder = new HeadsetRecorder(DaemonService.this);
                }
                headsetRecorder.start();
            }
        };
        IntentFilter headsetFilter = new IntentFilter("broadcast.action.trigger.recognition.headset");
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        MaApplication.registerReceiverCompat(this, headsetReceiver, headsetFilter);
        log("DaemonService", "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        log("DaemonService", "onDestroy()");
        discoveryThread.stopped = true;
        discoveryThread.interrupt();
        viewerDiscoveryThread.stopped = true;
        viewerDiscoveryThread.closeSocket();
        unregisterReceiver(headsetReceiver);
        if (headsetRecorder != null) {
            headsetRecorder.stop();
        }
        super.onDestroy();
    }
}
