/*
 * Runs as a foreground service that tracks the link between this device and a connected client and
 * reacts when that link changes. onCreate posts the ongoing notification, publishes the service in
 * the static instance field, registers broadcast receivers and starts a watcher thread and a
 * polling task; onDestroy undoes those steps. setConnected dispatches, under the service's
 * monitor, to onConnectionSuccess or onConnectionBroken. Those two swap the active input method,
 * send in-package broadcasts, queue messages on two main-looper handlers and push data to the
 * client through the ProtocolHandler. handleCommandResult parses replies to shell commands,
 * selecting a branch by a sub-code read from the reply header.
 */
package com.lornevan.totalcontrol;

import app.util.LogHelper;

import app.accessibility.AccessibilityUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.WifiUtil;
import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.c0_2;
import com.lornevan.totalcontrol.activity.bc.BroadcastDynamic;
import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;
import com.lornevan.totalcontrol.activity.dialog.ConnectRequestDialog;
import com.lornevan.totalcontrol.activity.dialog.InputMethodDialog;
import com.lornevan.totalcontrol.activity.dialog.InputMethodDialog2;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.ap.service.DaemonService;
import com.lornevan.totalcontrol.backupInfo.PermissionEmptyActivity;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.uiautomator.bootstrap.ProxyHelper;

import app.config.RuntimeConfig;
import config.StateLock;

import app.comm.MessageTask;
import app.comm.TaskThread;

import app.callbacks.ActionReceiver;
import app.callbacks.ClipboardListener;
import app.callbacks.ConnectState;
import app.callbacks.MobileStateChecker;
import app.callbacks.ProtocolHandler;
import app.callbacks.ProtocolTask;
import app.callbacks.UsbServiceHandler;

import app.device.DeviceUtil;
import app.device.PhoneUtils;
import app.device.SoundDisplayUtil;

import app.locale.Strings;
import app.daemon.MessageState;
import app.audio.AudioRecorderThread2;
import app.camera.util.CompatUtils;
import projection.ProjectionServerConnection;
import lock.LockManager;
import tasks.ServiceRunnable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is public and is also exposed through static accessors that take the service as an
 * argument, so helper objects built with a reference to it (receivers, handlers, tasks) can read
 * and change it. The live service is reachable through instance from onCreate until onDestroy.
 */
public class USBService extends Service {

    /**
     * Reset to 0 in onConnectionBroken; other code reads and writes it through getConnectMode and
     * setConnectMode.
     */
    public short connectMode;
    public MaApplication app;
    public ConnectState connectHelper;
    public TaskThread watchThread;
    public ProtocolHandler nativeClient;
    public ClipboardManager clipboardManager;
    public MobileStateChecker pollTask;
    public ActionReceiver toolReceiver;
    public BroadcastDynamic dynamicReceiver;
    public ClipboardListener clipboardListener;
    public ActionReceiver wakeUpReceiver;
    public ActionReceiver apkInstalledReceiver;
    /**
     * Only the monitor of this array is used here: it makes registering and unregistering
     * wakeUpReceiver atomic, so two threads cannot both see null and register twice.
     */
    public final byte[] wakeUpLock = { 1 };

    /**
     * Set in onCreate and cleared to null in onDestroy, so it is null whenever the service is not
     * running.
     */
    public static USBService instance;
    static {
        // These are set in the class initializer, so they are in place before this class opens any
        // socket.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    /**
     * Stops the running service, if there is one.
     */
    public static void shutdown() {
        // Copying the static field into a local means a concurrent onDestroy that clears instance
        // between the check and the call cannot cause a null dereference.
        USBService service = instance;
        if (service != null) {
            service.stopSelf();
        }
    }

    /**
     * Plain static accessors for collaborators holding a service reference; each returns or
     * assigns one field with no side effects.
     */
    public static ProtocolHandler getNativeClient(USBService service) {
        return service.nativeClient;
    }

    public static UsbServiceHandler getCommandHandler(USBService service) {
        return service.commandHandler;
    }

    public static UsbServiceHandler getMainHandler(USBService service) {
        return service.mainHandler;
    }

    public static ConnectState getConnectHelper(USBService service) {
        return service.connectHelper;
    }

    public static MaApplication getApp(USBService service) {
        return service.app;
    }

    public static short getConnectMode(USBService service) {
        return service.connectMode;
    }

    public static void setConnectMode(USBService service, short connectMode) {
        service.connectMode = connectMode;
    }

    public static void setConnected(USBService service, boolean connected) {
        // Synchronizing on the service serializes success and broken handling, so a disconnect
        // cannot interleave with a connect still in progress. switchInputMethod is synchronized on
        // the same monitor and is called from both paths; the lock is reentrant, so this nesting
        // cannot deadlock.
        synchronized (service) {
            if (connected) {
                service.onConnectionSuccess();
            } else {
                service.onConnectionBroken();
            }
        }
    }

    /**
     * Element 0 is a result flag: connectAndWait zeroes it and reports success only if it reads 1
     * after the wait, so code that completes the connection must set it to 1 and notify while
     * holding this monitor.
     */
    public static final byte[] connectionLock = { 0 };

    /**
     * Starts a MessageTask for the client address with argument 2 on a new thread, then blocks for
     * up to 2000 ms. Returns true only if the flag was set to 1 in that time; a timeout or an
     * interruption leaves it at 0 and yields false.
     */
    public static boolean connectAndWait(String clientIp) {
        final boolean[] result = { false };
        synchronized (connectionLock) {
            connectionLock[0] = 0;
            // The worker is started while the monitor is held, so it cannot set the flag and
            // notify before wait begins; wait then releases the monitor so the worker can enter.
            new Thread(new MessageTask(clientIp, 2)).start();
            try {
                connectionLock.wait(2000);
            } catch (InterruptedException e) {
                Log.e("USBService", "LOCK_CONNECTION:", e);
            }
        }
        // wait returns the same way on timeout and on notify, so the flag, not the wait itself,
        // decides the result. For example, no reply within 2 s leaves the flag at 0 and the method
        // returns false.
        result[0] = connectionLock[0] == 1;
        return result[0];
    }

    public int maxRetries = 10;
    public final ArrayList pendingClients = new ArrayList();
    public final ArrayList pendingCommands = new ArrayList();

    /**
     * Both handlers run on the main looper and differ only in the selector passed to
     * UsbServiceHandler (0 or 1). mainHandler receives messages 1, 11, 12, 13, 14 and 16 in this
     * class, and commandHandler receives 3. Because both share one thread, their messages run one
     * at a time.
     */
    public final UsbServiceHandler mainHandler = new UsbServiceHandler(this, Looper.getMainLooper(), 0);
    public final UsbServiceHandler commandHandler = new UsbServiceHandler(this, Looper.getMainLooper(), 1);

    /**
     * Returns true only when app.clientVersion and app.accountName are both non-null, accountName
     * equals "true", and the stored client_info list has an entry whose first field equals
     * clientVersion and whose second field is the literal NULL. Entries are separated by '=' and
     * fields by '&'. For example, "A&NULL=B&x" with clientVersion "A" and accountName "true"
     * returns true, while clientVersion "B" returns false. The cached password is only logged as
     * present or absent; it never affects the result.
     */
    public static boolean shouldAutoConnect(USBService service) {
        SharedPreferences prefs = ((MaApplication) service.getApplication()).prefs;
        String clientVersion = service.app.clientVersion;
        String accountName = service.app.accountName;
        String autoConnectPassword = service.app.cachedPassword;
        Log.i("USBService",
                "assert auto connect:client MAC address:" + clientVersion
                        + "|AutoConnect=" + accountName
                        + "|autoConnectPassword set:" + (autoConnectPassword != null));
        // Both null checks return before prefs are read, so a missing client or flag never touches
        // the stored list.
        if (clientVersion == null) {
            return false;
        }
        if (accountName == null) {
            return false;
        }
        String clientString = prefs.getString("client_info", null);
        if (clientString != null) {
            String[] managedClients = clientString.split("=");
            // Wi-Fi connection info is refreshed once per check, and only when a stored list
            // exists.
            WifiUtil.getInstance(service.getApplicationContext()).refreshConnectionInfo();
            for (String clientItem : managedClients) {
                String[] fields = clientItem.split("&");
                Log.i("USBService", "wifi auto connect Client:" + clientItem);
                // An entry with no '&' splits into a one-element array, so reading fields[1]
                // requires every stored entry to carry at least two fields.
                if (fields[0].equals(clientVersion)
                        && fields[1].equals("NULL")
                        && accountName.equals("true")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final String TAG = "USBService";
    /**
     * Guards clipboardManager and clipboardListener together. A non-null clipboardManager means a
     * listener is currently registered.
     */
    public final byte[] clipboardLock = { 0 };

    /**
     * Idempotent: while a manager is set, repeated calls do nothing, so at most one listener is
     * attached. unregisterClipboardListener resets the manager so a later call can register again.
     */
    public static void registerClipboardListener(USBService service) {
        synchronized (service.clipboardLock) {
            if (service.clipboardManager == null) {

                service.clipboardManager = (ClipboardManager) service
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                service.clipboardListener = new ClipboardListener(service);
                service.clipboardManager
                        .addPrimaryClipChangedListener(service.clipboardListener);
            }
        }
    }
    /**
     * Static, so a single wake lock is shared by every service instance and by other callers; it
     * is created lazily on first use and then reused.
     */
    public static PowerManager.WakeLock wakeLock;
    public static PowerManager powerManager;
    /**
     * Creates a non-reference-counted screen-bright wake lock that also turns the screen on when
     * acquired, then acquires it with no timeout, so it stays held until some caller releases it.
     * Any failure is logged and swallowed.
     */
    public static void acquireWakeLock(MaApplication app) {
        if (wakeLock==null) {
            Log.i("USBService","init wakelock");
            powerManager = (PowerManager) app.getSystemService(POWER_SERVICE);
            // Turning reference counting off means one release undoes any number of acquires, so
            // the release-then-acquire below never leaves extra counts behind.
            wakeLock=powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"keep-light");
            wakeLock.setReferenceCounted(false);
        }
        try {
            if (powerManager==null) {
                powerManager = (PowerManager) app.getSystemService(POWER_SERVICE);
            }
            Log.i(TAG, "isHeld() " + wakeLock.isHeld() + ", isScreenOn()" + powerManager.isScreenOn());
            // Releasing a held lock first makes every call a new acquisition rather than a repeat
            // acquire on a lock that is already held.
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "wakeLock.release()");
            }
            wakeLock.acquire();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(TAG, "unlock screen failed : ", e);
            } else {
                Log.e(TAG, "unlock screen failed, return null Exception.");
            }
        }
    }

    /**
     * Frames the input method id as a length prefix from AccessibilityUtils.intToBytes followed by
     * the string's bytes in the platform default charset, then submits it with codes 3 and 310.
     * The prefix counts bytes, not characters, which differs for non-ASCII ids. For example, a
     * 20-byte id is sent as the prefix plus 20 bytes. Errors are logged only.
     */
    public static void sendDefaultInputMethod(String imeName) {
        Log.i(TAG, "send default inputmethod to native-process: " + imeName);
        try {
            byte[] bytes = imeName.getBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(AccessibilityUtils.intToBytes(bytes.length));
            out.write(bytes);
            MaApplication.submitBytes(3, 310,
                    0, out.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "sendDefaultInputmethodToNative:", e);
        }
    }

    /**
     * On connect, if the app's own input method (MaApplication.imeComponent) is not the default,
     * saves the current default under inputmethod_id, reports it, then posts shell commands to
     * enable the own input method if needed and set it. On disconnect, restores the saved input
     * method when it is still installed, otherwise switches to the first enabled input method
     * other than the app's own. Synchronized on the same monitor that setConnected holds.
     */
    public final synchronized void switchInputMethod(Context context, boolean isConnect) {
        Log.i(TAG, "switch Sigma Inputmethod: " + isConnect);
        final SharedPreferences prefs = app.prefs;
        String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (isConnect) {// connect
            Log.i(TAG, "ready to switch sigma inputmethod. Currently default inputmethod "
                    + defaultInputMethod + ".");
            // Nothing happens on connect when the own input method is already default, so an id
            // saved by an earlier switch is not overwritten with the app's own id.
            if (!InputMethodDialog.isSigmaDefaultInputMethod(context)) {
                List inputMethods = ((InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .getEnabledInputMethodList();
                boolean isSigmaInputMethodExisted = false;
                Iterator iterator = inputMethods.iterator();
                while (iterator.hasNext()) {
                    InputMethodInfo imInfo = (InputMethodInfo) iterator.next();
                    String v4 = imInfo.getId();
                    // The flag records only whether the own input method appears in the enabled
                    // list; it decides below whether an enable command is needed.
                    if (v4.equals(MaApplication.imeComponent)) {
                        isSigmaInputMethodExisted = true;
                        break;
                    }
                }
                // The previous default is stored before any switch command is posted, so the
                // disconnect path can find it. imeSwitched is cleared here and set again only
                // through markImeSwitched.
                if (defaultInputMethod != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("inputmethod_id", defaultInputMethod);
                    editor.apply();
                    imeSwitched = false;
                    sendDefaultInputMethod(defaultInputMethod);
                    // Message 14 reaches mainHandler one second after the default has been
                    // reported.
                    mainHandler.sendEmptyMessageDelayed(14, 1000);
                }
                // Enable is posted only when the own input method is missing from the enabled
                // list; set is posted every time. An input method generally has to be enabled
                // before it can become the default. Commands on the connect side pass false as the
                // last argument, while every disconnect-side command passes true.
                if (!isSigmaInputMethodExisted) {
                    Log.i(TAG, "ime enable " + MaApplication.imeComponent);
                    MaApplication.postCommand(0, 5000, "ime enable " + MaApplication.imeComponent, false);
                }
                Log.i(TAG, "ime set " + MaApplication.imeComponent);
                MaApplication.postCommand(0, 5000, "ime set " + MaApplication.imeComponent, false);
            }
        } else {// disconnect
            // Disconnect: the id saved on connect, or null if none was ever stored.
            String savedInputMethod = prefs.getString("inputmethod_id", null);
            Log.i(TAG, "default input method '" + savedInputMethod + "'");
            // Restoration is attempted only while the own input method is still default and an id
            // was saved.
            if (InputMethodDialog.isSigmaDefaultInputMethod(context) && savedInputMethod != null) {
                // When the saved id equals the current default and contains the literal "Sigma",
                // the code picks the first enabled input method whose id differs from
                // imeComponent. A saved id without that text causes no switch at all.
                if (savedInputMethod.equals(defaultInputMethod)) {
                    if (savedInputMethod.contains("Sigma")) {
                        List inputMethods = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).getEnabledInputMethodList();
                        if (inputMethods != null) {
                            Iterator iterator = inputMethods.iterator();
                            while (iterator.hasNext()) {
                                InputMethodInfo inputMethodInfo = (InputMethodInfo) iterator.next();
                                if (!inputMethodInfo.getId().equals(MaApplication.imeComponent)) {
                                    Log.i(TAG, " random switch input method[" + inputMethodInfo.getId() + "]");
                                    // Only the first matching entry is used, and the method
                                    // returns right after posting its set command.
                                    MaApplication.postCommand(0, 5000,
                                            "ime set " + inputMethodInfo.getId(),
                                            true);
                                    return;
                                }
                            }
                        }
                    } else {
                        Log.i(TAG, "not need switch inputmethod.");
                    }
                } else {
                    // The saved id differs from the current default. The full installed list, not
                    // only the enabled list, is checked first, so an input method that is no
                    // longer installed is never targeted. If it is absent, nothing is posted and
                    // the current default stays.
                    InputMethodManager method = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    List inputMethods = method.getInputMethodList();
                    Iterator iterator = inputMethods.iterator();
                    boolean isSigmaInputMethodExisted = false;
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        InputMethodInfo imInfo = (InputMethodInfo) iterator.next();
                        String v4 = imInfo.getId();
                        if (v4.equals(savedInputMethod)) {
                            isSigmaInputMethodExisted = true;
                            break;
                        }
                    }
                    // Despite the variable names, these flags mean the saved id is installed and
                    // the saved id is enabled. Enable is posted only when it is installed but not
                    // enabled; set is then posted with first argument 1 instead of 0.
                    if (isSigmaInputMethodExisted) {
                        List inputMethods2 = method.getEnabledInputMethodList();

                        boolean isSigmaInputMethodExisted2 = false;
                        iterator = inputMethods2.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                break;
                            }
                            InputMethodInfo imInfo = (InputMethodInfo) iterator.next();
                            String v4 = imInfo.getId();
                            if (v4.equals(savedInputMethod)) {
                                isSigmaInputMethodExisted2 = true;
                                break;
                            }
                        }
                        if (!isSigmaInputMethodExisted2) {
                            Log.i(TAG, "ime enable " + savedInputMethod);
                            MaApplication.postCommand(0, 5000,
                                    "ime enable " + savedInputMethod,
                                    true);
                        }
                        Log.i(TAG, "ime set " + savedInputMethod);
                        MaApplication.postCommand(1, 5000,
                                "ime set " + savedInputMethod,
                                true);
                    }
                }
            } else {
                // Reached when the own input method is not default, or when no id was saved. If it
                // is default, it falls back to the first other enabled input method. Otherwise the
                // warning below is logged, even when an id was in fact saved.
                if (InputMethodDialog.isSigmaDefaultInputMethod(context)) {
                    List inputMethods = ((InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                            .getEnabledInputMethodList();
                    if (inputMethods != null) { // random switch inputmethod
                        Iterator iterator = inputMethods.iterator();
                        while (iterator.hasNext()) {
                            InputMethodInfo inputMethodInfo = (InputMethodInfo) iterator.next();
                            String v4 = inputMethodInfo.getId();
                            Log.i(TAG, "Enabled inputmethod list:" + v4);
                            if (!v4.equals(MaApplication.imeComponent)) {
                                Log.i(TAG, " random switch inputmethod[" + v4 + "]");
                                MaApplication.postCommand(0, 5000,
                                        "ime set " + v4,
                                        true);
                                return;
                            }
                        }
                    }
                } else {
                    Log.w(TAG, " SharedPreferences not save default input method cause it is null");
                }
            }
        }
    }

    /**
     * Static flag: cleared when switchInputMethod saves a default on connect and set by
     * markImeSwitched.
     */
    public static boolean imeSwitched = false;

    /**
     * Tears down per-connection state. It sets socket mode 1, restores the input method, resets
     * connectMode to 0 and clears MessageState.statuses. It sends navigation and lifecycle
     * broadcasts, forgets the auto-connect info and the stored current-app fields, and restarts
     * auto-connect. It then stops projection, brings the main activity forward and releases all
     * LockManager locks. When reached through setConnected it runs under the service monitor.
     */
    public final void onConnectionBroken() {
        Log.i(TAG, "connectBroken()");
        MaApplication.setSocketMode(1);
        this.switchInputMethod(getApplicationContext(), false);
        this.connectMode = 0;
        MessageState.statuses.clear();
        sendAppBroadcast(getApplicationContext(), "BROADCAST_TCP_SKIP_TO_MAIN_ACTIVITY");
        sendAppBroadcast(getApplicationContext(), "BROADCAST_WAIT_SKIP_TO_MAIN_ACTIVITY");
        app.wifiAutoConnectInfo = null;
        app.apVersion = null;
        app.currentAppName = null;
        getApplicationContext();
        String currentOs = DeviceUtil.getBrandModel();
        Log.i(TAG, "maApplication.isExit():false");
        // The restart broadcast depends on whether DeviceUtil.getBrandModel contains a fixed
        // marker. onConnectionSuccess uses the same test to send the matching stop broadcast, so
        // the two branches must stay paired.
        if (currentOs.contains("XIAOMI")) {
            sendAppBroadcast(getApplicationContext(), "broadcast.action.start.loop.wifi.broad.hm");
        } else {
            BroadcastStatic.sendToOwnPackage(getApplicationContext(), new Intent("broadcast.action.start.autoconnect"));
        }
        sendAppBroadcast(getApplicationContext(), "broadcast.action.stop.check.application");
        sendAppBroadcast(getApplicationContext(), "broadcast.action.unregister.sms.listener");
        sendAppBroadcast(getApplicationContext(), "broadcast.action.refresh.interface");
        app.saveListenerAppName(0);
        BroadcastStatic.sendToOwnPackage(getApplicationContext(), new Intent("broadcast.stop.check.server"));
        // Message 1 is queued on the main looper rather than handled inline.
        mainHandler.sendEmptyMessageDelayed(1, 0);
        // Cancels notification id 11; the foreground notification uses id 15 and is left in place.
        DeviceUtil.cancelNotification(this, 11);
        // The clipboard listener and the screen on/off receiver are per-connection. Both removal
        // calls do nothing harmful when nothing is registered.
        unregisterClipboardListener();
        unregisterWakeUpReceiver2();
        sendAppBroadcast(getApplicationContext(), "broadcast.action.finish");
        // Brightness is restored here; onConnectionSuccess saved the original values in prefs
        // under the original_brightness_* keys.
        nativeClient.uiAutomator.restoreBrightness(app);
        if (AudioRecorderThread2.headsetConnected) {
            CompatUtils.forceAudioRoute(false);
        }
        // -1 marks that no mode is active.
        app.lastMode = -1;

        ProjectionServerConnection.getInstance(app).stopServer();
        DeviceUtil.cancelNotification(getApplicationContext(), 11);

        Intent intent = new Intent(this.app, ContainerActivityGroup.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Bringing ContainerActivityGroup to the front is posted to the main looper through a
        // ServiceRunnable with selector 17, rather than started directly here.
        new Handler(Looper.getMainLooper()).post(new ServiceRunnable(this, 17, intent));
        Log.i("Locks", "Release all locks.");
        LockManager.releaseFileLock();
        LockManager.releaseSmsLock();
        LockManager.releaseAccessLock();
        LockManager.releaseEmptySkipLock();
    }

    /**
     * Always turns keep-screen-light off, even when no receiver is registered. The receiver
     * reference is cleared whether unregisterReceiver succeeds or throws, so a later
     * registerWakeUpReceiver2 can register a fresh one instead of seeing a stale object.
     */
    public final void unregisterWakeUpReceiver2() {
        synchronized (wakeUpLock) {
            Log.i(TAG, "unregisterWakeUpReceiver()");
            this.nativeClient.setKeepScreenLight(false);
            if (wakeUpReceiver != null) {
                try {
                    this.unregisterReceiver(wakeUpReceiver);
                    wakeUpReceiver = null;
                } catch (Exception e) {
                    Log.e(TAG, "unregisterReceiver():", e);
                    wakeUpReceiver = null;
                }
            }
        }
    }

    /**
     * Launches ConnectRequestDialog carrying the client kind and the old and new modes as extras.
     * FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task of its own to
     * start into.
     */
    public final void showConnectRequestDialog(Context appCtx, int whichClient, short currentMode, short targetMode) {
        Log.i(TAG, "ready show confirm dialog...");
        Intent intentDialog = new Intent(appCtx, ConnectRequestDialog.class);
        intentDialog.putExtra("ma_or_ms", whichClient);
        intentDialog.putExtra("old.connect.mode", currentMode);
        intentDialog.putExtra("new.connect.mode", targetMode);
        intentDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intentDialog);
    }

    /**
     * Mode 7 only sends the two navigation broadcasts and registers the screen on/off receiver.
     * Every other mode sets socket mode 2, grants the usage-stats permission through a shell
     * command and schedules message 3 on commandHandler. That message is delayed 1000 ms if the
     * permission check still fails, or 20 ms if it passes. A grep command is posted as well. Both
     * paths then clear auto-connect info, push recent apps and the input model, swap auto-connect
     * broadcasts and snapshot the brightness.
     */
    public final void onConnectionSuccess() {
        Log.i(TAG, "connectSuccess(): connectModel "
                + this.app.getConnectedMode());
        if (this.app.getConnectedMode() == 7) {
            sendAppBroadcast(getApplicationContext(), "BROADCAST_TCP_SKIP_TO_MAIN_ACTIVITY");
            sendAppBroadcast(getApplicationContext(), "BROADCAST_WAIT_SKIP_TO_MAIN_ACTIVITY");
            this.registerWakeUpReceiver2();
        } else {
            MaApplication.setSocketMode(2);
            MaApplication.postCommand(23, 5000, "pm grant " + getPackageName() + " android.permission.PACKAGE_USAGE_STATS",
                    false);
            boolean hasPermission = PhoneUtils.checkUsageStatsPermission(app);
            if (!hasPermission) {
                commandHandler.sendEmptyMessageDelayed(3, 1000);
            } else {
                commandHandler.sendEmptyMessageDelayed(3, 20);
            }

            MaApplication.postCommand(7, 5000,
                    "grep", false);
        }
        app.firstLaunch = true;
        app.wifiAutoConnectInfo = null;
        Intent intent = new Intent("broadcast.change.interface");
        intent.putExtra("key", 4);
        BroadcastStatic.sendToOwnPackage(getApplicationContext(), intent);

        // Recent apps are sent as a one-element list whose declared length is that element's byte
        // count; for example, a 300-byte string form goes out as postList([bytes], 108, 300).
        byte[] contentObject = this.nativeClient.getRecentApps(getApplicationContext()).toString().getBytes();
        ArrayList completeContent = new ArrayList();
        completeContent.add(contentObject);
        this.nativeClient.postList(completeContent,
                108, contentObject.length);

        // upload input mode
        try {
            JSONObject data = new JSONObject();
            // input_model falls back to 5 when it was never saved. The declared length comes from
            // the same byte conversion as the payload, so the two always match.
            data.put("input_model", app.prefs.getInt("input_model",
                    5));
            int length = data.toString().getBytes().length;
            this.nativeClient.postBytes(data.toString().getBytes(),
                    156, length);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAppBroadcast(getApplicationContext(), "broadcast.action.trigger.recognition.headset");
        getApplicationContext();
        String originalOs = DeviceUtil.getBrandModel();
        if (originalOs.contains("XIAOMI")) {
            sendAppBroadcast(getApplicationContext(), "broadcast.action.stop.loop.wifi.broad.hm");
        } else {
            sendAppBroadcast(getApplicationContext(), "broadcast.action.stop.autoconnect");
        }
        mainHandler.sendEmptyMessage(11);
        sendAppBroadcast(getApplicationContext(), "broadcast.action.register.sms.listener");
        sendAppBroadcast(getApplicationContext(), "broadcast.action.refresh.interface");
        sendAppBroadcast(getApplicationContext(), "broadcast.lunch.check.server");
        // hasLoggedIn is consumed once: it is cleared before code 287 is posted with an empty
        // body, so a later reconnect does not resend it unless something sets the flag again.
        if (app.hasLoggedIn) {
            app.hasLoggedIn = false;
            this.nativeClient.postBytes(null, 287, 0);
        }
        MaApplication.runTask(new ProtocolTask(this.nativeClient, 1));
        ProxyHelper uiAutomator = this.nativeClient.uiAutomator;
        MaApplication app = this.app;
        // The brightness snapshot is read through uiAutomator.target cast to MaApplication; any
        // other target type would throw ClassCastException here.
        MaApplication maApplication = (MaApplication) uiAutomator.target;
        SoundDisplayUtil soundDisplay = SoundDisplayUtil.getInstance(maApplication);
        SharedPreferences.Editor modify = app.prefs.edit();
        modify.putInt("original_brightness_value", SoundDisplayUtil.getScreenBrightness(maApplication));
        // The encoding is inverted: original_brightness_auto_change is 0 when automatic brightness
        // is on and 1 when it is off, and any reader must use the same mapping.
        modify.putInt("original_brightness_auto_change", soundDisplay.isAutoBrightness() ? 0 : 1);
        modify.apply();

        sendAppBroadcast(getApplicationContext(), "broadcast.action.start.check.application");
        // Pending permission request records are cleared and the static list is dropped, so the
        // next connection starts with none.
        if (PermissionEmptyActivity.requestRecords != null) {
            PermissionEmptyActivity.requestRecords.clear();
            PermissionEmptyActivity.requestRecords = null;
        }

    }

    /**
     * Binding is not supported; callers get null, so the service can only be started.
     */
    @Override
    public final IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Notification notification;
        // app must be assigned first, because nativeClient creation and the later connection
        // handlers all read it.
        app = (MaApplication) getApplication();
        String title = getString(R.string.text_foreground_service_title);
        String content = getString(R.string.text_foreground_service_content);
        // From Android 8 on, a notification must belong to a channel. The channel is created with
        // the package name as its id, and the builder uses the same id so the notification lands
        // in it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c0_2.l();
            NotificationChannel channel = c0_2.b(getPackageName(), title);
            c0_2.o(channel);
            c0_2.D(channel);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Intent notifiIntent = new Intent(getApplicationContext(), ContainerActivityGroup.class);
            notifiIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_IMMUTABLE is mandatory for PendingIntents from Android 12 on.
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0 instead
            // of creating a second one.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifiIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getPackageName());
            mBuilder.setOngoing(true);
            mBuilder.setSmallIcon(R.mipmap.tc_logo);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.tc_logo));
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(content);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setAutoCancel(false);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setCategory("service");
            notification = mBuilder.build();
        } else {
            notification = DeviceUtil.createNotification(getApplicationContext(), title
                    , content, BitmapFactory.decodeResource(getResources(), R.mipmap.tc_logo));
        }
        // The flags are assigned, not OR-ed, so they replace whatever flags the builder or
        // DeviceUtil had set.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        // From Android 10 on, startForeground takes a service type, which must match a type
        // declared for this service in the manifest. Notification id 15 stays up for the service's
        // lifetime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(15, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else
            startForeground(15, notification);
        Log.i(TAG, "onCreate()");
        // instance is published only after startForeground, so shutdown can reach the service
        // before its receivers and threads exist.
        instance = this;
        nativeClient =  ProtocolHandler.getInstance(getApplicationContext(), app);
        // toolReceiver handles the listed in-app actions with selector 1. apkInstalledReceiver,
        // created below, uses selector 0.
        this.toolReceiver = new ActionReceiver(this, 1);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast.action.close_connect");
        intentFilter.addAction("broadcast.action.modify.model");
        intentFilter.addAction("broadcast.action.listen.screen.wakelock");
        intentFilter.addAction("broadcast.action.switch.inputmethod");
        intentFilter.addAction("broadcast.action.unlisten.screen.wakelock");
        intentFilter.addAction("BROADCAST_ACTION_HANDLE_CONNECT_STATUS");
        intentFilter.addAction("BROADCAST_ACTION_STOP_APP");
        this.dynamicReceiver = new BroadcastDynamic();
        // Screen-on can only be received by a receiver registered at runtime. Battery-changed is
        // sticky, so registering for it delivers the current battery state at once.
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_SCREEN_ON);
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        this.apkInstalledReceiver = new ActionReceiver(this, 0);
        IntentFilter apkInstallFilters = new IntentFilter(
                Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: URI, so a filter without this data scheme
        // would match none of them.
        apkInstallFilters.addDataScheme("package");
        MaApplication.registerReceiverCompat(this, this.toolReceiver, intentFilter);
        MaApplication.registerReceiverCompat(this, this.dynamicReceiver, ifilter);
        MaApplication.registerReceiverCompat(this, this.apkInstalledReceiver, apkInstallFilters);
        this.getPackageManager();
        // The watcher is a daemon thread, so it does not keep the process alive; onDestroy stops
        // it through its stopped flag and by closing its UDP socket.
        this.watchThread = new TaskThread(this);
        this.watchThread.setDaemon(true);
        this.watchThread.start();
        this.pollTask = new MobileStateChecker(this);
        MaApplication.runTask(this.pollTask);
        this.nativeClient.refreshState();
        // Message 13 reaches mainHandler three seconds after start-up, once refreshState has run.
        this.mainHandler.sendEmptyMessageDelayed(
                13, 3000);
    }

    /**
     * Reverses onCreate. It clears instance first so static readers stop seeing a service that is
     * going away, then signals the poll task and watch thread through their stopped flags. Closing
     * the thread's UDP socket also ends any blocking call on that socket. Each receiver is
     * unregistered in its own try block, so one failure does not skip the rest.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy()");
        USBService.instance = null;
        if (this.pollTask != null) {
            this.pollTask.stopped = true;
        }
        if (this.watchThread != null) {
            this.watchThread.stopped = true;
            this.watchThread.closeUdpSocket();
            watchThread = null;
        }
        try {
            if (this.toolReceiver != null) {
                this.unregisterReceiver(this.toolReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceiver(toolReceiver):", e);
        }
        try {
            if (this.apkInstalledReceiver != null) {
                this.unregisterReceiver(this.apkInstalledReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceiver(apkInstalledReceiver):", e);

        }
        try {
            if (this.dynamicReceiver != null) {
                this.unregisterReceiver(this.dynamicReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, "unregisterReceiver(broadcastDynamic):", e);
        }
        this.unregisterWakeUpReceiver2();
        unregisterClipboardListener();
    }
    /**
     * Removes the listener if one is registered. The finally block nulls the manager even when
     * removal throws, so registerClipboardListener can attach a new listener afterwards.
     */
    public final void unregisterClipboardListener() {
        synchronized (clipboardLock) {
            try {
                if (clipboardManager != null) {
                    clipboardManager.removePrimaryClipChangedListener(clipboardListener);
                }
            } catch (Exception e) {
                Log.e(TAG, "unRegisterClipboardListener:", e);
            } finally {
                clipboardManager = null;
            }
        }
    }


    // register screen off and screen on
    public final void registerWakeUpReceiver2() {
        // At most one screen on/off receiver is registered at a time, because a non-null
        // wakeUpReceiver means one is already registered. It is registered on the mode-7 connect
        // path and removed by unregisterWakeUpReceiver2. The priority only affects ordered
        // broadcasts.
        synchronized (wakeUpLock) {
            Log.i(TAG, "registerWakeUpReceiver(): " + wakeUpReceiver);
            if (wakeUpReceiver == null) {
                wakeUpReceiver = new ActionReceiver(this, 2);
                IntentFilter iFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                iFilter.addAction(Intent.ACTION_SCREEN_ON);
                iFilter.setPriority(1000);
                MaApplication.registerReceiverCompat(this, wakeUpReceiver,iFilter);
            }
        }
    }


    /**
     * Reads a 4-byte sub-code at offset 16, which selects the branch below; -1 is logged and
     * ignored. It then reads a 4-byte body length at offset 28, with the body starting at offset
     * 32. The body is copied up to 992 bytes, decoded in the default charset and trimmed. For
     * example, a length of 1500 keeps only the first 992 bytes. The buffer must hold offset 32
     * plus the copied length, or arraycopy throws.
     */
    public final void handleCommandResult(byte[] result) throws JSONException {
        int contentLen = 0;
        byte[] temp = new byte[4];
        System.arraycopy(result, 16, temp, 0, 4);
        int subReserved = AccessibilityUtils
                .bytesToInt(temp);
        if (subReserved == -1) {
            Log.w(TAG, "MRCP_CMD_SYNCCALL_REPLAY: " + subReserved);
            return;
        }
        System.arraycopy(result, 28, temp, 0, 4);
        contentLen = AccessibilityUtils.bytesToInt(temp);
        byte[] replaybody = null;
        String replayContent = "";
        // A zero or negative length leaves replayContent empty, so later substring checks fail and
        // length tests see 0.
        if (contentLen > 0) {
            // the reply body holds at most 992 bytes
            if (contentLen > 992) {
                replaybody = new byte[992];
                System.arraycopy(result, 32, replaybody, 0, 992);
            } else {
                replaybody = new byte[contentLen];
                System.arraycopy(result, 32, replaybody, 0, contentLen);
            }
            // trim strips leading and trailing characters up to the space character, including
            // NUL, so zero padding at the end of the body is dropped.
            replayContent = new String(replaybody).trim();
        }
        if (RuntimeConfig.debugEnabled) {
            Log.i(TAG, "sub-reserved " + subReserved
                    + ", command execute result: " + replayContent);
        }
        JSONObject object;
        int length;
        switch (subReserved) {
            case 0:
                break;
            case 1:
                // Shows InputMethodDialog2 only while the own input method is still the default.
                if (InputMethodDialog.isSigmaDefaultInputMethod(getApplicationContext())) {
                    Intent intent = new Intent(getApplicationContext(), InputMethodDialog2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            // Splits the reply on single spaces and scans every token. A token containing
            // "Window{" and no slash yields the window id, taken as the text after the first '{'.
            // A token with a slash yields a package name, taken before the slash. Otherwise a
            // token with a dot, minus any '}', is taken as a package, and a token with ':' but no
            // '/' is skipped. Each package found goes through buildAppInfo, so the last one wins.
            // For example, "Window{abc u0 pkg.a/.Main}" gives id "abc" and package "pkg.a".
            case 2: {
                JSONObject jsonObject = null;
                String currentAppId = this.app.currentAppName;
                String currentApkName = this.app.apVersion;
                String[] cpuOpcidObjects = replayContent
                        .split(" ");
                boolean isIdGetted = false;
                boolean isNameGetted = false;
                String realAppname = null;
                String id = null;
                for (String cpuId : cpuOpcidObjects) {
                    String apkName;
                    Log.i(TAG, "reday resolve[" + cpuId + "]");
                    if (cpuId.contains("Window{") && !cpuId.contains("/")) {
                        try {
                            // A bare "Window{" token splits into one element, so index 1 throws;
                            // the catch clears currentAppName and leaves isIdGetted false.
                            id = cpuId.split("\\{")[1];
                            isIdGetted = true;
                        } catch (Throwable e) {
                            this.app.currentAppName = null;
                            Log.e(TAG,
                                    "split current app id faild", e);
                        }
                    } else {
                        if (cpuId.contains("/")) {
                            apkName = cpuId.split("/")[0];
                            LogHelper.info(
                                    "current package name:", apkName, TAG);
                            jsonObject = this.nativeClient.buildAppInfo(apkName);
                            realAppname = jsonObject.getString("package_name");
                            isNameGetted = true;
                            continue;
                        }
                        if (cpuId.contains(".")) {
                            String replaceapkname = cpuId.replace("}", "");
                            jsonObject = this.nativeClient.buildAppInfo(replaceapkname);
                            realAppname = jsonObject.getString("package_name");
                            isNameGetted = true;
                        } else if (cpuId.contains(":")) {
                            if (cpuId.contains("/")) {
                                apkName = (cpuId.split(":")[1]
                                        .split("/")[0]);
                                LogHelper.info(
                                        "current package name:", apkName,
                                        TAG);
                                jsonObject = this.nativeClient
                                        .buildAppInfo(apkName);
                                realAppname = jsonObject
                                        .getString("package_name");
                                isNameGetted = true;
                            } else {
                                continue;
                            }
                        }
                    }
                }

                // When a package was found, its last JSON is sent through
                // DaemonService.sendJsonMessage, foregroundCheck is cleared, and app.apVersion
                // takes the new package name if it differs from the stored one.
                if (isNameGetted) {
                    Log.i(TAG, "current APK name:[" + realAppname
                            + "] |  current store App name:[" + currentApkName
                            + "] need timly return: "
                            + ProtocolHandler.getInstance(this.app, this.app).foregroundCheck);
                    DaemonService.sendJsonMessage(this.nativeClient, jsonObject);
                    if (this.nativeClient.foregroundCheck) {
                        this.nativeClient.foregroundCheck = false;
                    }
                    if (currentApkName == null
                            || !currentApkName.equals(realAppname)) {
                        this.app.apVersion = realAppname;
                    }
                }
                // app.currentAppName is kept only when both an id and a name were found. It is
                // replaced by the id if that differs from the stored value, and it becomes null
                // when either one is missing.
                if (!isIdGetted) {
                    Log.w(TAG,"not find current App ID !");
                    this.app.currentAppName = null;
                } else {
                    Log.i(TAG,Strings.format(
                            "find id:[",id,"] | store id[",currentAppId,"]"));
                    if (!isNameGetted) {
                        this.app.currentAppName = null;
                        Log.w(TAG, "find ID but not to find current App name !");
                    } else {
                        if (currentAppId != null
                                && currentAppId
                                .equals(id)) {
                            Log.i(TAG, "current app same.");
                        } else {
                            this.app.currentAppName = id;
                        }
                    }
                }
                break;
            }
            case 4: {
                Log.i(TAG,
                        "SYNCCALL_RESERVED_REQUEST_CURRENT_MA_STATE_2 : maApplication.getLockObjectOfMA()="
                                + this.app.connectionState);
                // The flag is set and notified on the object read on entry, whose monitor is
                // held. If the field is null on entry, no notify happens and any waiter runs until
                // its own timeout.
                StateLock stateLock = this.app.connectionState;
                if (stateLock != null) {
                    synchronized (stateLock) {
                        stateLock.enabled = true;
                        stateLock.notify();
                    }
                }
                break;
            }
            case 7:
                // The search ignores case, and the flag is overwritten on every reply, so a later
                // reply without the phrase clears it. Code 299 is sent only when permission was
                // denied.
                this.app.permissionDenied = replayContent.toLowerCase().contains("permission denied");
                if (this.app.permissionDenied) {
                    this.nativeClient.postBytes(null,
                            299, 0);
                }
                break;
            case 9:
                // Success requires the reply to contain app.lastMessage, so a null lastMessage
                // never counts as running. Otherwise a prior retry reports failure, and a first
                // miss queues message 12 on mainHandler; startRetried is not changed here.
                if (this.app.lastMessage != null
                        && replayContent.contains(this.app.lastMessage)) {
                    Log.i(TAG, "package name[" + replayContent + "] is running.");
                    this.nativeClient.sendStartApkResult(
                            this.app.lastMessage, true);
                } else if (this.app.startRetried) {
                    this.nativeClient.sendStartApkResult(
                            this.app.lastMessage, false);
                } else {
                    mainHandler.sendEmptyMessage(12);
                }
                break;
            case 10:
                this.nativeClient.postBytes(null, 184,
                        0);
                break;
            case 12:
                // The raw trimmed reply is wrapped as {"result": text} and sent with code 218; the
                // length is taken from the same byte conversion as the payload.
                object = new JSONObject();
                object.put("result", replayContent);
                length = object.toString().getBytes().length;
                this.nativeClient.postBytes(object.toString()
                        .getBytes(), 218,
                        length);
                break;
            case 14:
                object = new JSONObject();
                // Result is 6 when the reply is longer than one character and 0 otherwise; for
                // example, an empty reply or "x" sends 0.
                object.put("result", replayContent.length() > 1 ? 6 : 0);
                length = object.toString().getBytes().length;
                this.nativeClient.postBytes(object.toString()
                        .getBytes(), 232, length);
                break;
            case 15: {
                object = new JSONObject();
                // Trace: "Permission denied" sets v4 to 1, but the reply is longer than one
                // character, so 6 is sent; an empty reply sends 0.
                int v4 = replayContent.contains("No such file") ? 5
                        : 0;
                if (replayContent.contains("Permission denied")) {
                    v4 = 1;
                }
                object.put("result", replayContent.length() > 1 ? 6
                        : v4);
                length = object.toString().getBytes().length;
                this.nativeClient.postBytes(object.toString()
                        .getBytes(), 212, length);
                break;
            }
            case 16: {
                object = new JSONObject();
                // Same result rules as the previous case, sent with code 230 instead of 212.
                int v4 = replayContent.contains("No such file") ? 5
                        : 0;
                if (replayContent.contains("Permission denied")) {
                    v4 = 1;
                }
                object.put("result", replayContent.length() > 1 ? 6
                        : v4);
                length = object.toString().getBytes().length;
                this.nativeClient.postBytes(object.toString()
                        .getBytes(), 230, length);
                break;
            }
            case 18:
                object = new JSONObject();
                // Result is 5 for a reply longer than one character, otherwise 0, sent with code
                // 234.
                object.put("result", replayContent.length() > 1 ? 5 : 0);
                length = object.toString().getBytes().length;
                this.nativeClient.postBytes(object.toString()
                        .getBytes(), 234, length);
                break;
            // Replies with these sub-codes need no follow-up.
            case 21:
            case 23:
                break;
            case 25:
                // Like the earlier running check, but a miss always queues message 16 without
                // consulting startRetried.
                if (this.app.lastMessage != null
                        && replayContent.contains(this.app.lastMessage)) {
                    this.nativeClient.sendStartApkResult(
                            this.app.lastMessage, true);
                } else {
                    mainHandler.sendEmptyMessage(16);
                }
                break;
            case 26:
                // Reports the outcome directly with no fallback. A null lastMessage reports false
                // with a null name.
                if (this.app.lastMessage != null
                        && replayContent.contains(this.app.lastMessage)) {
                    this.nativeClient.sendStartApkResult(
                            this.app.lastMessage, true);
                } else {
                    this.nativeClient.sendStartApkResult(
                            this.app.lastMessage, false);
                }
                break;
            // Unrecognised sub-codes are only logged; nothing is sent back.
            default:
                Log.e(TAG, "### handle shell-command result, unknown subReserved: " + subReserved);

        }
    }

    /**
     * Setting the package limits delivery to this app. From Android 8 on, it also lets receivers
     * declared in the manifest get the broadcast despite the limits on implicit broadcasts.
     */
    public static void sendAppBroadcast(Context appCtx, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(appCtx.getPackageName());
        appCtx.sendBroadcast(intent);
    }

    /**
     * Sets the static flag that switchInputMethod clears on connect.
     */
    public static void markImeSwitched() {
        imeSwitched = true;
    }
}
