/*
 * Handles one command packet received over USB and sends any reply back. run first checks the
 * fixed header with validateHeader, then reads a 4-byte command id and branches on it. Most
 * branches read fixed-offset integers or length-prefixed strings from the packet and answer in one
 * of two ways: MaApplication.sendBytes with a reply code, a status value and an optional payload,
 * or a JSON or raw body posted through the service's native client. handleConnectMode is the
 * shared decision step for connection requests and is reached from commands 104, 157 and 240.
 * State shared with the rest of the app lives on USBService, MaApplication (socketModeLock.state,
 * wifiAutoConnectInfo) and RuntimeConfig.keyOff, which every successful header check overwrites.
 */
package app.callbacks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.WifiUtil;

import app.accessibility.AccessibilityUtils;
import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.device.PhoneUtils;
import app.device.WorkSpaceInit;
import app.net.DispatchTask;
import app.net.MessageTask;
import projection.ProjectionServerConnection;
import app.util.InputCommands;
import app.util.LogHelper;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.ap.activity.LocationActivity;
import com.lornevan.totalcontrol.ap.activity.SettingActivity;
import com.lornevan.totalcontrol.ap.service.SigmaIME;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.uiautomator.bootstrap.ProxyHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runnable wrapper around one received packet; nothing is parsed until run is called, so a short
 * or malformed packet never fails in the constructor.
 */
public final class UsbCommandHandler implements Runnable {
    /**
     * Service whose connection mode, native client, handlers and application object each command
     * reads or changes.
     */
    public final USBService usbService;
    /**
     * Whole received frame including the header; every offset used in run counts from the start of
     * this array.
     */
    public final byte[] packet;

    public UsbCommandHandler(USBService usbService, byte[] packet) {
        this.usbService = usbService;
        this.packet = packet;
    }

    // Header layout: magic (4 bytes), version (2 bytes), reserved (2 bytes).
    public static boolean validateHeader(byte[] header) {
        // Returns false rather than throwing when the array is shorter than six bytes, so run logs
        // a header error and sends no reply.
        if (header.length < 6) {
            Log.e("USBService", "The protocol header length is not enoght.");
            return false;
        }
        byte[] magicBytes = new byte[4];
        System.arraycopy(header, 0, magicBytes, 0, 4);
        // The first four bytes, turned into an int by AccessibilityUtils.bytesToInt, must equal
        // one fixed constant; any other value fails the check and both values are logged.
        int magic = AccessibilityUtils.bytesToInt(magicBytes);
        String baseDir = RuntimeConfig.baseDir;
        if (magic != 1380142419) {
            Log.e("USBService", "The MAGIC is error. right magic 1380142419, error magic " + AccessibilityUtils.bytesToInt(magicBytes));
            return false;
        }
        byte[] versionBytes = new byte[2];
        System.arraycopy(header, 4, versionBytes, 0, 2);
        // Only protocol version 1 is accepted; any other value in bytes 4..5 rejects the whole
        // packet.
        if (AccessibilityUtils.bytesToShort(versionBytes) != 1) {
            Log.e("USBService", "The version is error.");
            return false;
        }
        byte[] reservedBytes = new byte[2];
        System.arraycopy(header, 6, reservedBytes, 0, 2);
        // Side effect: each header that passes the magic and version checks replaces
        // RuntimeConfig.keyOff with a new array holding bytes 6..7 of that packet, so the shared
        // field always reflects the most recent packet.
        RuntimeConfig.keyOff = reservedBytes;
        AccessibilityUtils.bytesToShort(reservedBytes);
        return true;
    }

    /**
     * Makes sure a payload of length bytes starting at offset fits inside data, and returns length
     * for use as an array size. Subtracting from data.length avoids the int overflow that offset +
     * length could hit. Example: data.length 30, offset 24, length 6 gives 24 > 24, false, so 6 is
     * returned; length 7 gives 24 > 23 and throws. A negative length also throws. The exception
     * reaches the catch at the end of run, so the command is dropped with only a log entry.
     */
    private static int checkedLength(byte[] data, int offset, int length) {
        if (length < 0 || offset < 0 || offset > data.length - length) {
            throw new IndexOutOfBoundsException("length " + length + " at offset " + offset + " exceeds packet size " + data.length);
        }
        return length;
    }

    /**
     * Decides the reply to a connection request in newMode from the agent state
     * (socketModeLock.state) and the currently connected mode.
     */
    public final void handleConnectMode(short newMode) {
        USBService usbService = this.usbService;
        // Preferences come from the application object; "notify_confirm" is read from here in the
        // mode 1, 3, 5 and 6 branches below.
        SharedPreferences prefs = ((MaApplication) usbService.getApplication()).prefs;
        // The agent state is read once, so a change made by another thread while this method runs
        // is not seen.
        int agentState = MaApplication.socketModeLock.state;
        short currentMode = (short) usbService.app.getConnectedMode();
        LogHelper.appendAndLog(LogHelper.concat("Connection state: mobileAgentState ", agentState, ", new connect mode ", newMode, ", old connect mode "), currentMode, "USBService");
        // Both comparisons together mean the new and current modes are both 2. A second request in
        // mode 2 is refused with value -1 when the agent state is 3 and accepted with 0 otherwise.
        // In both cases the method returns before the general rules below.
        if (newMode == 2 && newMode == currentMode) {
            if (agentState == 3) {
                MaApplication.sendBytes(1, 158, -1, null);
                Log.w("USBService", "### device has connected in USB mode, reject new connections in USB mode!");
                return;
            } else {
                MaApplication.sendBytes(1, 158, 0, null);
                Log.w("USBService", "### device accept new connection in USB mode!");
                return;
            }
        }
        // Agent state 1 is the only state in which a request can be accepted without a dialog;
        // every other state goes to the else branch, which always shows a dialog.
        if (agentState == 1) {
            switch (newMode) {
                case 1:
                case 6:
                    // A missing preference counts as 1, so by default code 266 is sent and a
                    // confirmation dialog is shown instead of an immediate accept.
                    if (prefs.getInt("notify_confirm", 1) == 1) {
                        MaApplication.sendBytes(1, 266, 0, null);
                        usbService.showConnectRequestDialog(usbService.getApplicationContext(), 1, (short) 0, newMode);
                        return;
                    }
                    // With confirmation turned off, 158 and then 241 are sent, both with 0. Only
                    // exceptions from these two sends are caught here; anything thrown earlier
                    // reaches the caller.
                    try {
                        MaApplication.sendBytes(1, 158, 0, null);
                        MaApplication.sendBytes(1, 241, 0, null);
                        return;
                    } catch (Exception e) {
                        Log.e("USBService", "MRCP_CMD_CONNECTION_CONFIRM_REPLY", e);
                        return;
                    }
                // Modes 2 and 4 leave the switch with no reply and no dialog. Mode 2 only gets
                // here when the current mode is not 2, since that case returned above.
                case 2:
                case 4:
                    break;
                case 3:
                case 5:
                    if (prefs.getInt("notify_confirm", 1) == 1) {
                        MaApplication.sendBytes(1, 266, 0, null);
                        usbService.showConnectRequestDialog(usbService.getApplicationContext(), 1, (short) 0, newMode);
                        return;
                    }
                    try {
                        MaApplication.sendBytes(1, 158, 0, null);
                        MaApplication.sendBytes(1, 241, 0, null);
                        return;
                    } catch (Exception e) {
                        Log.e("USBService", "MRCP_CMD_CONNECTION_CONFIRM_REPLY", e);
                        return;
                    }
                // Any mode outside 1 to 6 is logged and ignored. This includes mode 0, which
                // command 240 can pass on when no mode arrives in time.
                default:
                    Log.e("USBService", "New connectionMode[" + ((int) newMode) + "] is wrong !");
                    return;
            }
        } else {
            // Outside agent state 1, code 266 is sent, any open dialog is closed by broadcast, and
            // a new dialog is shown. The two calls differ only in the old mode passed to it.
            MaApplication.sendBytes(1, 266, 0, null);
            USBService.sendAppBroadcast(usbService.getApplicationContext(), "action.close.dialog");
            ProjectionServerConnection projectionServerConnection = ProjectionServerConnection.getInstance(usbService.app);
            // The dialog is given old mode 0 unless the agent state is 2 or 3, or the current mode
            // is 7 with a live projection connection; then it is given the current mode. Example:
            // state 0, current mode 7, projection not connected, so old mode 0 is passed.
            if (agentState != 2 && agentState != 3 && (currentMode != 7 || !projectionServerConnection.isProjectionConnected2())) {
                usbService.showConnectRequestDialog(usbService.getApplicationContext(), 1, (short) 0, newMode);
                return;
            } else {
                usbService.showConnectRequestDialog(usbService.getApplicationContext(), 1, currentMode, newMode);
                return;
            }
        }
    }

    @Override
    public final synchronized void run() {
        // The method is synchronized on this handler instance. Any exception from any branch,
        // including IndexOutOfBoundsException from a short packet or from checkedLength, JSON
        // errors and InterruptedException from the sleeps, is caught at the end of run and only
        // logged, so the sender gets no reply for that packet.
        try {
            if (validateHeader(this.packet)) {
                // The command id sits at offset 12 of the packet.
                byte[] commandBytes = new byte[4];
                System.arraycopy(this.packet, 12, commandBytes, 0, 4);
                int command = AccessibilityUtils.bytesToInt(commandBytes);
                // Command 277 is kept out of the debug log, while every other command id is logged
                // when debugging is on.
                if (command != 277 && RuntimeConfig.debugEnabled) {
                    Log.i("USBService", "receive command " + command);
                }
                // Set to 1 by command 240 only, when a stored client entry matches; every other
                // branch ignores it.
                int clientMatched = 0;
                // Branch order does not matter: the default case placed in the middle still
                // catches only ids that no case lists.
                switch (command) {
                    case 104:
                        byte[] loginBytes = new byte[4];
                        // The login result is the int at offset 16. Value 5 marks the service
                        // connected, 6 runs the connection decision with the stored connect mode,
                        // -1 is a refusal, and any other value is ignored.
                        System.arraycopy(this.packet, 16, loginBytes, 0, 4);
                        int loginReserved = AccessibilityUtils.bytesToInt(loginBytes);
                        Log.i("USBService", "###login reserved:" + loginReserved);
                        if (loginReserved != -1) {
                            if (loginReserved != 5) {
                                if (loginReserved != 6) {
                                    return;
                                }
                                Log.i("USBService", "Handel [157] data when [104] message come in. New connection mode[" + ((int) USBService.getConnectMode(this.usbService)) + "]");
                                handleConnectMode(USBService.getConnectMode(this.usbService));
                                return;
                            }
                            USBService.setConnected(this.usbService, true);
                            return;
                        }
                        // A -1 login result sends 158 with -1. When the agent state is 1,
                        // notification 11 is also cancelled and the UI is told to switch interface
                        // with key 1.
                        MaApplication.sendBytes(1, 158, -1, null);
                        if (MaApplication.socketModeLock.state == 1) {
                            DeviceUtil.cancelNotification(this.usbService.getApplicationContext(), 11);
                            Intent intent = new Intent("broadcast.change.interface");
                            intent.setPackage(this.usbService.getPackageName());
                            intent.putExtra("key", 1);
                            this.usbService.sendBroadcast(intent);
                            Log.i("USBService", "Set outputStream to  null when password verify faild.");
                            return;
                        }
                        return;
                    case 110:
                        byte[] headerReservedBytes = new byte[2];
                        // Command 110 reads the header reserved field again and only continues
                        // when it is 1; any other value ends the command silently.
                        System.arraycopy(this.packet, 6, headerReservedBytes, 0, 2);
                        short headerReserved = AccessibilityUtils.bytesToShort(headerReservedBytes);
                        Log.i("USBService", "header reserved:" + ((int) headerReserved));
                        if (headerReserved != 1) {
                            return;
                        }
                        // Wait up to about 3 seconds for the screen to turn on.
                        int waitedMs = 0;
                        // Polls every 500 ms while the screen is off. waitedMs goes 0, 500 and on
                        // up to 3000, each still below the limit, so a screen that never turns on
                        // costs seven sleeps: the loop exits at 3500 with nothing launched.
                        while (true) {
                            if (waitedMs > 3000) {
                                break;
                            } else if (!DeviceUtil.isScreenOn(USBService.getApp(this.usbService))) {
                                waitedMs += 500;
                                Thread.sleep(500);
                            } else {
                                // Once the screen is on, a locked device gets message 2 on the
                                // service's command handler after 500 ms. Otherwise
                                // LocationActivity is started unless it already reports itself in
                                // the foreground.
                                if (DeviceUtil.isDeviceLocked(USBService.getApp(this.usbService))) {
                                    USBService.getCommandHandler(this.usbService).sendEmptyMessageDelayed(2, 500);
                                } else if (!LocationActivity.isForeground) {
                                    Intent locationIntent = new Intent(USBService.getApp(this.usbService), LocationActivity.class);
                                    locationIntent.addFlags(268435456);
                                    this.usbService.startActivity(locationIntent);
                                }
                                break;
                            }
                        }
                        // The logged time is 0 when the screen was already on at the first check.
                        Log.i("USBService", "Check device screen light over. Use time " + waitedMs + "ms");
                        return;
                    case 120:
                        Log.w("USBService", "# Not support: 120");
                        return;
                    case 129:
                        // Command 129 marks the service disconnected and sends nothing back.
                        USBService.setConnected(this.usbService, false);
                        return;
                    case 130:
                        return;
                    default:
                        Log.e("USBService", "### Unknown command: " + command);
                        return;
                    case 134:
                        // Command 134 hands the full packet, header included, to the service,
                        // which does its own parsing.
                        this.usbService.handleCommandResult(this.packet);
                        return;
                    case 136:
                        // The int at offset 16 is sent to the native client as {"pid": value} with
                        // code 220. The length argument is the byte count of the same encoded
                        // string.
                        byte[] pidBytes = new byte[4];
                        System.arraycopy(this.packet, 16, pidBytes, 0, 4);
                        int pid = AccessibilityUtils.bytesToInt(pidBytes);
                        JSONObject pidJson = new JSONObject();
                        pidJson.put("pid", pid);
                        ProtocolHandler pidClient = USBService.getNativeClient(this.usbService);
                        byte[] pidPayload = pidJson.toString().getBytes();
                        pidClient.postBytes(pidPayload, 220, pidPayload.length);
                        return;
                    case 138:
                        // Same shape as 136: the int at offset 16 becomes {"result": value},
                        // posted with code 226.
                        byte[] reply226Bytes = new byte[4];
                        System.arraycopy(this.packet, 16, reply226Bytes, 0, 4);
                        int reply226Code = AccessibilityUtils.bytesToInt(reply226Bytes);
                        JSONObject reply226Json = new JSONObject();
                        reply226Json.put("result", reply226Code);
                        ProtocolHandler reply226Client = USBService.getNativeClient(this.usbService);
                        byte[] reply226Payload = reply226Json.toString().getBytes();
                        reply226Client.postBytes(reply226Payload, 226, reply226Payload.length);
                        return;
                    case 140:
                        // Same shape again, posted with code 222.
                        byte[] reply222Bytes = new byte[4];
                        System.arraycopy(this.packet, 16, reply222Bytes, 0, 4);
                        int reply222Code = AccessibilityUtils.bytesToInt(reply222Bytes);
                        JSONObject reply222Json = new JSONObject();
                        reply222Json.put("result", reply222Code);
                        ProtocolHandler reply222Client = USBService.getNativeClient(this.usbService);
                        byte[] reply222Payload = reply222Json.toString().getBytes();
                        reply222Client.postBytes(reply222Payload, 222, reply222Payload.length);
                        return;
                    case 153:
                        // Commands 153 and 155 are only logged; no reply is sent.
                        Log.e("USBService", "### not allow install!");
                        return;
                    case 155:
                        Log.e("USBService", "### not allow uninstall!");
                        return;
                    case 157:
                        byte[] modeBytes = new byte[2];
                        // The new connection mode is a 2-byte value at offset 20 and is stored on
                        // the service before any decision, so later reads, including the wait loop
                        // in command 240, see it.
                        System.arraycopy(this.packet, 20, modeBytes, 0, 2);
                        USBService.setConnectMode(this.usbService, AccessibilityUtils.bytesToShort(modeBytes));
                        Log.i("USBService", "New connection mode[" + ((int) USBService.getConnectMode(this.usbService)) + "]");
                        // Modes 1, 3, 5 and 6 never reach handleConnectMode from here.
                        // Auto-connect accepts at once with 158 and 0. Otherwise a server address
                        // equal to the text "true" accepts only in agent state 1. Every other case
                        // sends nothing. All remaining modes go to handleConnectMode.
                        if (USBService.getConnectMode(this.usbService) == 1 || USBService.getConnectMode(this.usbService) == 3 || USBService.getConnectMode(this.usbService) == 5 || USBService.getConnectMode(this.usbService) == 6) {
                            if (USBService.shouldAutoConnect(this.usbService)) {
                                Log.i("USBService", "wifi auto connect. ");
                                MaApplication.sendBytes(1, 158, 0, null);
                                return;
                            } else if (USBService.getApp(this.usbService).getServerAddress() == null || !USBService.getApp(this.usbService).getServerAddress().equals("true")) {
                                return;
                            } else {
                                Log.i("USBService", "two-dimension code connect. ");
                                if (MaApplication.socketModeLock.state != 1) {
                                    return;
                                }
                                MaApplication.sendBytes(1, 158, 0, null);
                                return;
                            }
                        }
                        handleConnectMode(USBService.getConnectMode(this.usbService));
                        return;
                    case 159:
                        // Command 159 tells the UI to move on to the main screen, registers the
                        // wake-up receiver, reports keyboard state and replies 160. After that it
                        // reports screen state to the native client: 129 when the screen is on and
                        // 127 when it is off, with no body.
                        USBService.sendAppBroadcast(this.usbService.getApplicationContext(), "BROADCAST_TCP_SKIP_TO_MAIN_ACTIVITY");
                        USBService.sendAppBroadcast(this.usbService.getApplicationContext(), "BROADCAST_WAIT_SKIP_TO_MAIN_ACTIVITY");
                        this.usbService.registerWakeUpReceiver2();
                        SigmaIME.sendState(USBService.getApp(this.usbService));
                        MaApplication.sendBytes(1, 160, 0, null);
                        ProtocolHandler screenClient = USBService.getNativeClient(this.usbService);
                        int screenState = 129;
                        if (!DeviceUtil.isScreenOn(USBService.getApp(this.usbService))) {
                            screenState = 127;
                        }
                        screenClient.postList(null, screenState, 0);
                        return;
                    case 161:
                        Log.w("USBService", "Release wake lock command,screen data connect close.");
                        // The socket mode is changed before the connected mode is read, and the
                        // interface key depends on that mode: 2 for modes 1 and 3, 1 for the rest.
                        // The reply 162 is sent only after the receiver is unregistered.
                        MaApplication.setSocketMode(2);
                        int connectedMode = USBService.getApp(this.usbService).getConnectedMode();
                        Intent interfaceIntent = new Intent("broadcast.change.interface");
                        interfaceIntent.setPackage(this.usbService.getPackageName());
                        if (connectedMode == 1 || connectedMode == 3) {
                            interfaceIntent.putExtra("key", 2);
                        } else {
                            interfaceIntent.putExtra("key", 1);
                        }
                        this.usbService.sendBroadcast(interfaceIntent);
                        this.usbService.unregisterWakeUpReceiver2();
                        MaApplication.sendBytes(1, 162, 0, null);
                        return;
                    case 163:
                        // The wake-up receiver is registered before the input is applied, so the
                        // receiver is in place while the input is handled.
                        this.usbService.registerWakeUpReceiver2();
                        InputCommands.handleInput(this.packet, this.usbService);
                        return;
                    case 165:
                        // Command 165 re-registers the wake-up receiver and resends the current
                        // keyboard state.
                        Log.d("USBService", " request keyboard status");
                        this.usbService.registerWakeUpReceiver2();
                        SigmaIME.sendState(USBService.getApp(this.usbService));
                        return;
                    case 169:
                        byte[] paramLengthBytes = new byte[4];
                        System.arraycopy(this.packet, 20, paramLengthBytes, 0, 4);
                        // The parameter length is the int at offset 20. checkedLength requires 24
                        // + length to fit in the packet; if it does not, the exception ends the
                        // command with a log entry.
                        int paramLength = AccessibilityUtils.bytesToInt(paramLengthBytes);
                        Log.i("USBService", "paramLength : [" + paramLength + "] ");
                        byte[] paramBytes = new byte[checkedLength(this.packet, 24, paramLength)];
                        new String(paramBytes, 0, paramLength);
                        String baseDir = RuntimeConfig.baseDir;
                        return;
                    case 240:
                        // Command 240 decides whether a connection can skip the confirmation step.
                        // The value named clientVersion is the client identifier that is compared
                        // with stored entries, and accountName must be the text "true" for a
                        // stored entry to count.
                        SharedPreferences prefs = ((MaApplication) this.usbService.getApplication()).getPrefs();
                        String clientVersion = USBService.getApp(this.usbService).getClientVersion();
                        String autoConnect = USBService.getApp(this.usbService).accountName;
                        String cachedPassword = USBService.getApp(this.usbService).getCachedPassword();
                        Log.i("USBService", "client MAC address:" + clientVersion + "|  AutoConnect=" + autoConnect);
                        // When either value is null, the stored list is not checked, and the
                        // server-address and password branches below decide the reply.
                        if (clientVersion == null || autoConnect == null) {
                            clientMatched = 0;
                        } else {
                            String string = prefs.getString("client_info", null);
                            if (string != null) {
                                // client_info holds entries separated by "=", each with fields
                                // separated by "&". An entry matches when field 0 equals the
                                // client value, field 1 is "NULL" and the auto-connect value is
                                // "true". Once the first field matches, the entry needs a second
                                // field, and once all three conditions hold, a fourth, or the
                                // index access throws.
                                String[] clients = string.split("=");
                                WifiUtil.getInstance(this.usbService.getApplicationContext()).refreshConnectionInfo();
                                for (String clientEntry : clients) {
                                    String[] clientFields = clientEntry.split("&");
                                    Log.i("USBService", "wifi auto connect Client:" + clientFields[0]);
                                    if (clientFields[0].equals(clientVersion) && clientFields[1].equals("NULL") && autoConnect.equals("true")) {
                                        // A matched entry must also carry the cached password or
                                        // the literal "key2_password" in field 3; otherwise 241 is
                                        // sent with 4 and the command ends. Example: entry
                                        // "abc&NULL&x&secret", client "abc", auto-connect "true",
                                        // cached "secret", so clientMatched becomes 1.
                                        if (!clientFields[3].equals(cachedPassword) && !clientFields[3].equals("key2_password")) {
                                            Log.e("USBService", "WIFI auto connect password verify failed:client MAC address:" + clientVersion + "| current ap mac:NULL");
                                            MaApplication.sendBytes(1, 241, 4, null);
                                            return;
                                        }
                                        clientMatched = 1;
                                        break;
                                    }
                                }
                            }
                            // With both values present but no matching entry, or no client_info at
                            // all, the reply is 241 with 4. So the branches after the next one are
                            // reached only when clientVersion or accountName was null.
                            if (clientMatched == 0) {
                                Log.i("USBService", "Error:can not find configure information:client MAC address:" + clientVersion);
                                MaApplication.sendBytes(1, 241, 4, null);
                                return;
                            }
                        }
                        // A stored match is accepted at once with 241 and 0, and no dialog is
                        // shown.
                        if (clientMatched != 0) {
                            Log.i("USBService", "mobile allow auto connecting not need confirm dialog.");
                            MaApplication.sendBytes(1, 241, 0, null);
                            return;
                        } else if (USBService.getApp(this.usbService).getServerAddress() != null && USBService.getApp(this.usbService).getServerAddress().equals("true")) {
                            // A server address of "true" always gets 241 with 0. In agent state 1
                            // that ends the command; otherwise handleConnectMode then decides
                            // which dialog to show.
                            if (MaApplication.socketModeLock.state == 1) {
                                Log.i("USBService", "mobile allow TDC connecting not need confirm.");
                                MaApplication.sendBytes(1, 241, 0, null);
                                return;
                            }
                            Log.i("USBService", "mobile allow TDC connecting need confirm.");
                            MaApplication.sendBytes(1, 241, 0, null);
                            handleConnectMode(USBService.getConnectMode(this.usbService));
                            return;
                        } else {
                            // With check_password set to 1, the reply 241 with 1 ends the command.
                            // A missing preference counts as 0, which leads to acceptance followed
                            // by the connection decision.
                            int passwordStatus = prefs.getInt("check_password", 0);
                            Log.i("USBService", "Message[240] handle. | passwordStatus:" + passwordStatus);
                            if (passwordStatus == 1) {
                                MaApplication.sendBytes(1, 241, 1, null);
                                return;
                            }
                            MaApplication.sendBytes(1, 241, 0, null);
                            // Give the connect mode up to about 3 seconds to arrive.
                            int attempt = 0;
                            // Waits while the service's connect mode is still 0, sleeping 200 ms
                            // up to 15 times, about 3 seconds in total. The loop only ends early
                            // if something else sets the mode, as command 157 does. A mode still
                            // at 0 is passed on anyway and ends in handleConnectMode's default
                            // branch when the agent state is 1.
                            while (USBService.getConnectMode(this.usbService) == 0 && attempt < 15) {
                                Thread.sleep(200);
                                attempt++;
                            }
                            handleConnectMode(USBService.getConnectMode(this.usbService));
                            return;
                        }
                    case 242:
                        InputCommands.handleRequest(this.usbService);
                        return;
                    case 244:
                        // Command 244 only posts message 6 to the service's main handler.
                        USBService.getMainHandler(this.usbService).sendEmptyMessage(6);
                        return;
                    case 250:
                        byte[] subReservedBytes = new byte[2];
                        System.arraycopy(this.packet, 6, subReservedBytes, 0, 2);
                        AccessibilityUtils.bytesToShort(subReservedBytes);
                        byte[] lengthBytes = new byte[4];
                        // Bytes 8..11 hold a length that counts 4 bytes more than the sub-command
                        // copied from offset 16. Example: length 20 gives a 16-byte sub-command
                        // from bytes 16..31, so the packet must be at least 32 bytes long or
                        // checkedLength throws.
                        System.arraycopy(this.packet, 8, lengthBytes, 0, 4);
                        byte[] subCommand = new byte[checkedLength(this.packet, 16, AccessibilityUtils.bytesToInt(lengthBytes) - 4)];
                        System.arraycopy(this.packet, 16, subCommand, 0, subCommand.length);
                        try {
                            USBService.getNativeClient(this.usbService).handleSubCommand(subCommand);
                            return;
                        } catch (Throwable t) {
                            // Any Throwable from the native client, errors included, is logged
                            // with the sub-command id from bytes 4..7 of the sub-command. A
                            // sub-command shorter than 8 bytes makes this copy throw as well, and
                            // the outer catch logs that instead.
                            byte[] subCommandIdBytes = new byte[4];
                            System.arraycopy(subCommand, 4, subCommandIdBytes, 0, 4);
                            Log.e("USBService", "handle sub-command(" + AccessibilityUtils.bytesToInt(subCommandIdBytes) + "):", t);
                            return;
                        }
                    case 253:
                        byte[] encDecTypeBytes = new byte[4];
                        System.arraycopy(this.packet, 16, encDecTypeBytes, 0, 4);
                        // Reply layout: operation type at offset 16, result at 24, text length at
                        // 28 and text from 32. Nothing is done unless wifiAutoConnectInfo was
                        // prepared earlier, and a non-zero result clears it.
                        int encDecType = AccessibilityUtils.bytesToInt(encDecTypeBytes);
                        byte[] encDecResultBytes = new byte[4];
                        System.arraycopy(this.packet, 24, encDecResultBytes, 0, 4);
                        int encDecResult = AccessibilityUtils.bytesToInt(encDecResultBytes);
                        JSONObject autoConnectInfo = USBService.getApp(this.usbService).wifiAutoConnectInfo;
                        if (autoConnectInfo == null) {
                            Log.i("USBService", "[MRCP_CMD_ENC_DEC_REPLY]error getJsonWifiAutoConnectInfo() is null !");
                            return;
                        }
                        Log.i("USBService", "when enc\\dec password original info:" + autoConnectInfo);
                        if (encDecResult != 0) {
                            Log.i("USBService", "[MRCP_CMD_ENC_DEC_REPLY]error resultInt:" + encDecResult);
                            USBService.getApp(this.usbService).wifiAutoConnectInfo = null;
                            return;
                        }
                        byte[] textLengthBytes = new byte[4];
                        System.arraycopy(this.packet, 28, textLengthBytes, 0, 4);
                        // A zero length leaves the text empty without copying. Lengths running
                        // past the packet end throw from checkedLength.
                        int textLength = checkedLength(this.packet, 32, AccessibilityUtils.bytesToInt(textLengthBytes));
                        String text = "";
                        if (textLength != 0) {
                            byte[] textBytes = new byte[textLength];
                            System.arraycopy(this.packet, 32, textBytes, 0, textLength);
                            text = new String(textBytes);
                        }
                        // Type 3 forwards the text as reply 252 with value 2. Its payload is a
                        // 4-byte length followed by the UTF-8 bytes, so "ab" becomes length 2 and
                        // then two bytes.
                        if (encDecType == 3) {
                            Log.i("USBService", "key1 decrypt done.");
                            byte[] key1Bytes = text.getBytes("utf-8");
                            ByteArrayOutputStream key1Stream = new ByteArrayOutputStream();
                            key1Stream.write(AccessibilityUtils.intToBytes(key1Bytes.length));
                            key1Stream.write(key1Bytes);
                            MaApplication.sendBytes(1, 252, 2, key1Stream.toByteArray());
                            return;
                        } else if (encDecType == 2) {
                            // Type 2 stores the text as hex under "key2_password" in
                            // wifiAutoConnectInfo and saves it. Then
                            // {"result":true,"ap_mac":"NULL"} goes to the native client as a
                            // one-chunk list with code 102, with the length taken from the same
                            // encoded string.
                            Log.i("USBService", "key2 encrypt:[" + text + "]");
                            String hex = DeviceUtil.toHex(text.getBytes("utf-8"));
                            JSONObject updatedInfo = USBService.getApp(this.usbService).wifiAutoConnectInfo;
                            updatedInfo.put("key2_password", hex);
                            USBService.getApp(this.usbService).wifiAutoConnectInfo = updatedInfo;
                            USBService.getApp(this.usbService).saveWifiAutoConnect();
                            WifiUtil.getInstance(USBService.getApp(this.usbService)).refreshConnectionInfo();
                            JSONObject replyJson = new JSONObject();
                            replyJson.put("result", true);
                            replyJson.put("ap_mac", "NULL");
                            ArrayList chunks = new ArrayList();
                            chunks.add(replyJson.toString().getBytes());
                            USBService.getNativeClient(this.usbService).postList(chunks, 102, replyJson.toString().getBytes().length);
                            return;
                        } else {
                            // Any other type discards the prepared auto-connect data, so a later
                            // reply of type 2 or 3 finds it null and is dropped.
                            Log.e("USBService", "[MRCP_CMD_ENC_DEC_REPLY]error reserved:" + encDecType);
                            USBService.getApp(this.usbService).wifiAutoConnectInfo = null;
                            return;
                        }
                    case 255:
                        byte[] wakeupBytes = new byte[4];
                        System.arraycopy(this.packet, 16, wakeupBytes, 0, 4);
                        // The wake-up reply is only logged.
                        Log.i("USBService", "wakeup reply:" + AccessibilityUtils.bytesToInt(wakeupBytes));
                        return;
                    case 277:
                        byte[] stateBytes = new byte[4];
                        System.arraycopy(this.packet, 16, stateBytes, 0, 4);
                        int stateCode = AccessibilityUtils.bytesToInt(stateBytes);
                        // Low 16 bits: reserve code, high 16 bits: operation.
                        int reserveCode = stateCode & 65535;
                        // The shift keeps the sign, so negative operations survive. Example:
                        // stateCode 0xFFFF0002 gives reserve code 2 and operation -1; 65538 gives
                        // reserve code 2 and operation 1.
                        int operation = stateCode >> 16;
                        // Reserve code 1 acts only on operation 0: a wake lock is acquired when
                        // the service is not enabled. Operations -11, -2 and -1 are ignored, and
                        // any other value is logged.
                        if (reserveCode == 1) {
                            if (operation != -11 && operation != -2 && operation != -1) {
                                if (operation == 0) {
                                    if (!USBService.getApp(this.usbService).isServiceEnabled()) {
                                        USBService.acquireWakeLock(USBService.getApp(this.usbService));
                                        return;
                                    }
                                    return;
                                }
                                Log.e("USBService", "Check MA connected reserve code[" + reserveCode + "] opration[" + operation + "] wrong, not font.");
                                return;
                            }
                            return;
                        } else if (reserveCode == 2) {
                            // Reserve code 2 sets the connect helper's state while holding the
                            // helper's monitor, then wakes every thread waiting on it. Operations
                            // -11, -2 and -1 set state 1, 0 sets 3, 1 sets 2, and any other value
                            // sets 1 and logs. A null helper is logged only for operation 0.
                            if (operation == -11 || operation == -2 || operation == -1) {
                                if (USBService.getConnectHelper(this.usbService) != null) {
                                    synchronized (USBService.getConnectHelper(this.usbService)) {
                                        USBService.getConnectHelper(this.usbService).state = 1;
                                        USBService.getConnectHelper(this.usbService).notifyAll();
                                        return;
                                    }
                                }
                                return;
                            } else if (operation == 0) {
                                if (USBService.getConnectHelper(this.usbService) != null) {
                                    synchronized (USBService.getConnectHelper(this.usbService)) {
                                        USBService.getConnectHelper(this.usbService).state = 3;
                                        USBService.getConnectHelper(this.usbService).notifyAll();
                                        return;
                                    }
                                }
                                Log.e("USBService", "'lockGetMAState' is null!");
                                return;
                            } else if (operation != 1) {
                                if (USBService.getConnectHelper(this.usbService) != null) {
                                    synchronized (USBService.getConnectHelper(this.usbService)) {
                                        USBService.getConnectHelper(this.usbService).state = 1;
                                        USBService.getConnectHelper(this.usbService).notifyAll();
                                    }
                                }
                                Log.e("USBService", "Check MA connected reserve code[" + reserveCode + "] opration[" + operation + "] wrong, not font.");
                                return;
                            } else if (USBService.getConnectHelper(this.usbService) != null) {
                                synchronized (USBService.getConnectHelper(this.usbService)) {
                                    USBService.getConnectHelper(this.usbService).state = 2;
                                    USBService.getConnectHelper(this.usbService).notifyAll();
                                }
                                return;
                            } else {
                                return;
                            }
                        } else {
                            // Any reserve code other than 1 or 2 is logged with the full undivided
                            // value.
                            Log.e("USBService", "Get PC ip address wrong.reserve code[" + stateCode + "]");
                            return;
                        }
                    case 279:
                        byte[] queryResultBytes = new byte[4];
                        System.arraycopy(this.packet, 16, queryResultBytes, 0, 4);
                        int queryResult = AccessibilityUtils.bytesToInt(queryResultBytes);
                        String resultText = "";
                        // Only a zero result carries text: a length at offset 20 and the bytes
                        // from 24. Any other result posts an empty string under "result" with code
                        // 224.
                        if (queryResult == 0) {
                            byte[] resultLengthBytes = new byte[4];
                            System.arraycopy(this.packet, 20, resultLengthBytes, 0, 4);
                            byte[] resultTextBytes = new byte[checkedLength(this.packet, 24, AccessibilityUtils.bytesToInt(resultLengthBytes))];
                            System.arraycopy(this.packet, 24, resultTextBytes, 0, resultTextBytes.length);
                            resultText = new String(resultTextBytes);
                        }
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("result", resultText);
                        ProtocolHandler resultClient = USBService.getNativeClient(this.usbService);
                        byte[] resultPayload = resultJson.toString().getBytes();
                        resultClient.postBytes(resultPayload, 224, resultPayload.length);
                        return;
                    case 284:
                        USBService.getApp(this.usbService);
                        // The serial number is sent first as reply 285, with a 4-byte length
                        // followed by its bytes, and is then saved as the mobile id.
                        String serialNumber = DeviceUtil.loadSerialNumber();
                        byte[] serialBytes = serialNumber.getBytes();
                        byte[] serialLength = AccessibilityUtils.intToBytes(serialBytes.length);
                        ByteArrayOutputStream serialStream = new ByteArrayOutputStream();
                        serialStream.write(serialLength);
                        serialStream.write(serialBytes);
                        MaApplication.sendBytes(1, 285, 0, serialStream.toByteArray());
                        USBService.getApp(this.usbService);
                        WorkSpaceInit.saveMobileId(serialNumber);
                        return;
                    case 286:
                        // The size text is split on ":" and the two parts are parsed as width and
                        // height. Example: "1080:2340" gives length 8, then 1080, then 2340. A
                        // part that is not a number, or a missing second part, throws and is only
                        // logged.
                        String[] screenSize = DeviceUtil.getScreenSizeText(USBService.getApp(this.usbService)).split(":");
                        byte[] widthBytes = app.accessibility.AccessibilityUtils.intToBytes(Integer.valueOf(screenSize[0]));
                        byte[] heightBytes = app.accessibility.AccessibilityUtils.intToBytes(Integer.valueOf(screenSize[1]));
                        byte[] sizeLength = AccessibilityUtils.intToBytes(8);
                        ByteArrayOutputStream sizeStream = new ByteArrayOutputStream();
                        sizeStream.write(sizeLength);
                        sizeStream.write(widthBytes);
                        sizeStream.write(heightBytes);
                        MaApplication.sendBytes(1, 287, 0, sizeStream.toByteArray());
                        return;
                    case 308:
                        byte[] snapshotResultBytes = new byte[4];
                        System.arraycopy(this.packet, 16, snapshotResultBytes, 0, 4);
                        // A zero result at offset 16 means the reply carries a UTF-8 path, with
                        // its length at 20 and the bytes from 24. Any other result posts
                        // DispatchTask 20 to the main thread and logs the failure.
                        if (AccessibilityUtils.bytesToInt(snapshotResultBytes) == 0) {
                            byte[] pathLengthBytes = new byte[4];
                            System.arraycopy(this.packet, 20, pathLengthBytes, 0, 4);
                            byte[] pathBytes = new byte[checkedLength(this.packet, 24, AccessibilityUtils.bytesToInt(pathLengthBytes))];
                            System.arraycopy(this.packet, 24, pathBytes, 0, pathBytes.length);
                            String snapshotPath = new String(pathBytes, "utf-8");
                            ProxyHelper proxyHelper = USBService.getNativeClient(this.usbService).uiAutomator;
                            Context applicationContext = this.usbService.getApplicationContext();
                            proxyHelper.getClass();
                            ProxyHelper.saveSnapshot(applicationContext, snapshotPath);
                            // Open the first gallery app that can pick images, else fall back to GET_CONTENT.
                            Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            pickIntent.setType("image/*");
                            PackageManager packageManager = this.usbService.getPackageManager();
                            // When some app answers the pick intent, that app's launch intent
                            // replaces it. Otherwise the same intent is switched to GET_CONTENT
                            // with the image type kept.
                            List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(pickIntent, 0);
                            if (queryIntentActivities == null || queryIntentActivities.size() <= 0) {
                                pickIntent.setAction("android.intent.action.GET_CONTENT");
                            } else {
                                pickIntent = packageManager.getLaunchIntentForPackage(queryIntentActivities.get(0).activityInfo.packageName);
                            }
                            // Starting the chosen intent is posted to the main looper through
                            // MessageTask, since this runs on the handler's thread.
                            new Handler(Looper.getMainLooper()).post(new MessageTask(this, 18, pickIntent));
                            return;
                        }
                        new Handler(Looper.getMainLooper()).post(new DispatchTask(this, 20));
                        Log.e("USBService", "failed to snapshot.");
                        return;
                    case 311:
                        byte[] imeReplyBytes = new byte[4];
                        System.arraycopy(this.packet, 16, imeReplyBytes, 0, 4);
                        int imeReply = AccessibilityUtils.bytesToInt(imeReplyBytes);
                        Log.i("USBService", "send default inputmethod reply: " + imeReply + ".");
                        // Only a zero reply marks the input method as switched; any other value is
                        // just logged.
                        if (imeReply == 0) {
                            USBService.markImeSwitched();
                            return;
                        }
                        return;
                    case 386:
                        byte[] settingLengthBytes = new byte[4];
                        System.arraycopy(this.packet, 20, settingLengthBytes, 0, 4);
                        // The setting text has its length at offset 20 and its bytes from 24 and
                        // is decoded with the platform default charset. Reply 387 with 0 follows
                        // the save in every case that does not throw.
                        byte[] settingBytes = new byte[checkedLength(this.packet, 24, AccessibilityUtils.bytesToInt(settingLengthBytes))];
                        System.arraycopy(this.packet, 24, settingBytes, 0, settingBytes.length);
                        SettingActivity.savePassword(this.usbService.getApplicationContext(), "USBService", new String(settingBytes));
                        MaApplication.sendBytes(1, 387, 0, null);
                        return;
                }
            } else {
                // A rejected header gets no reply; validateHeader has already logged the reason.
                Log.i("USBService", "### Protocol header error ");
            }
        } catch (Exception e) {
            // This is the only handler for branches without their own try block, so the stack
            // trace is logged with an empty message.
            Log.e("USBService", "", e);
        }
    }
}
