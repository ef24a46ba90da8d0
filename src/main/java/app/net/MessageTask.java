package app.net;

import app.accessibility.AccessibilityUtils;
import app.accessibility2.DeviceHelper;
import app.accessibility2.Selector2;
import app.accessibility2.UiNode;
import app.backup.sync.HandleData;
import app.callbacks.ActionReceiver;
import app.callbacks.UsbCommandHandler;
import app.comm.ControlSocket;
import app.comm.ControlSocketThread;
import app.comm.TaskThread;
import app.config.RuntimeConfig;
import app.connect.RemoteFragment;
import app.device.DeviceUtil;
import app.device.PhoneUtils;
import app.input.InputCompat;
import app.model.Packet;
import app.ui.PcBroadcastTask;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.WifiUtil;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;
import com.lornevan.totalcontrol.activity.dialog.InputMethodDialog;
import com.lornevan.totalcontrol.ap.activity.APAboutActivity;
import com.lornevan.totalcontrol.ap.activity.ConnectionWaitActivity;
import com.lornevan.totalcontrol.googlebill.ui.ActivityBill;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.uiautomator.bootstrap.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.order.BillStep;
import billing.StepSendThread;
import lock.LockManager;
import scroll.ElementRegistry;
import scroll.ScrollRequest;
import scroll.UiHelper;
import viewer.socket.ControlSocketServer;

public final class MessageTask implements Runnable {
    public final int type;
    public final Object payload;
    public Object target;

    @Override
    public final void run() {
        switch (this.type) {
            case 2:
                String packageName = (String) payload;
                if (ElementRegistry.entries.containsKey(packageName)) {
                    ScrollRequest scrollRequest = (ScrollRequest) ElementRegistry.entries.get(packageName);
                    Selector2 selector2 = scrollRequest.selector;
                    String searchName = scrollRequest.text;
                    selector2.mRootNode = DeviceHelper.getActiveRootNode();
                    if (selector2.mRootNode != null && selector2.mRootNode.getPackageName() != null) {
                        selector2.mPackageName = (String) selector2.mRootNode.getPackageName();
                        if (!selector2.mPackageName.equals(packageName)) {
                            Selector2.sLastError = "Root packageName different from set packageName";
                        }
                    } else {
                        Selector2.sLastError = "Root node or getPackageName return null";
                    }
                    int findNodes = selector2.findNodes(false, true);
                    if (findNodes == 0) {
                        return;
                    }
                    if (findNodes == -1) {
                        Logger.debug("Error found on BackgroundQuery: " + Selector2.sLastError);
                        return;
                    }
                    UiNode node = (UiNode) selector2.getNodes().get(0);
                    Logger.debug("Found Node ID:" + node.getHexId() + ", packageName: " + packageName + ", search name: " + searchName);
                    ElementRegistry.release(searchName);
                    String hexId = node.getHexId();
                    try {
                        JSONObject event = new JSONObject();
                        event.put("id", hexId);
                        event.put("name", searchName);
                        event.put("packageName", packageName);
                        if (UiHelper.sendEvent(1, event)) {
                            return;
                        }
                    } catch (JSONException e) {
                        UiHelper.lastError = e.toString();
                    }
                    Logger.error("Error sending Event: " + UiHelper.lastError);
                    return;
                }
                return;
            case 13:
                JSONObject order = (JSONObject) target;
                ControlSocket orderSocket = (ControlSocket) payload;
                try {
                    Context billContext = orderSocket.context;
                    Intent billIntent = new Intent(billContext, ActivityBill.class);
                    billIntent.addFlags(268435456);
                    billContext.startActivity(billIntent);
                    orderSocket.handler.sendEmptyMessageDelayed(4, 800L);
                    long uid = order.getLong("uid");
                    String orderId = order.getString("order_id");
                    String stepText = billContext.getString(R.string.step_4);
                    BillStep step = new BillStep(uid, orderId, 1, "receive order from client", 4, stepText);
                    order.getInt("env");
                    StepSendThread.enqueue(step);
                } catch (Exception e) {
                }
                return;
            case 14:
                ControlSocketThread controlSocketThread = (ControlSocketThread) payload;
                IOException ioException = (IOException) target;
                if (ioException != null) {
                    Toast.makeText(((ControlSocket) controlSocketThread.target).daemonService.getApplicationContext(), ((ControlSocket) controlSocketThread.target).daemonService.getString(R.string.text_system_error), 1).show();
                    return;
                }
                return;
            case 15:
                ControlSocket controlSocket = (ControlSocket) payload;
                Log.i("ControlSocketOnJava", "new socketChannel: " + ((SocketChannel) target));
                while (true) {
                    if (this.target == null || !((SocketChannel) target).isConnected()) {
                        break;
                    }
                    Packet packet = null;
                    try {
                        if (RuntimeConfig.debugEnabled) {
                            Log.i("ControlSocketOnJava", "read msg...");
                        }
                        packet = InputCompat.readPacket("ControlSocketOnJava", (SocketChannel) target);
                    } catch (Exception e) {
                        Log.e("ControlSocketOnJava", "read java socket message", e);
                        break;
                    }
                    try {
                        controlSocket.handleCommand((SocketChannel) target, packet);
                    } catch (Exception e) {
                        Log.e("ControlSocketOnJava", "handleMsg(" + packet + "):", e);
                    }
                }
                try {
                    HandleData handleData = controlSocket.handleData;
                    Log.w("HandleData", "clean backup.");
                    handleData.cleaned = true;
                    handleData.cleanBackup();
                    if (this.target != null) {
                        ((SocketChannel) target).close();
                        this.target = null;
                    }
                } catch (IOException e) {
                }
                Log.i("ControlSocketOnJava", "connection model " + controlSocket.application.getConnectedMode() + (controlSocket.mainSocket == null ? " socketChannelMain is null." : " socketChannelMain connected status " + controlSocket.mainSocket.isConnected()) + ".");
                if (controlSocket.mainSocket != null && !controlSocket.mainSocket.isConnected()) {
                    BroadcastStatic.sendToOwnPackage(controlSocket.application, new Intent("BROADCAST_TCP_SKIP_TO_MAIN_ACTIVITY"));
                    BroadcastStatic.sendToOwnPackage(controlSocket.application, new Intent("BROADCAST_WAIT_SKIP_TO_MAIN_ACTIVITY"));
                }
                if (controlSocket.application.getConnectedMode() == 7 && (controlSocket.mainSocket == null || !controlSocket.mainSocket.isConnected())) {
                    controlSocket.application.saveConnectedMode(0);
                    Intent statusIntent = new Intent("BROADCAST_ACTION_HANDLE_CONNECT_STATUS");
                    statusIntent.setPackage(controlSocket.application.getPackageName());
                    statusIntent.putExtra("connect_status", false);
                    controlSocket.application.sendBroadcast(statusIntent);
                    if (InputMethodDialog.isSigmaDefaultInputMethod(controlSocket.application) && (MaApplication.socketModeLock.state == 0 || MaApplication.listenerModeLock.state == 0)) {
                        Log.i("ControlSocketOnJava", "show system inputmethod switch dialog.");
                        new Handler(Looper.getMainLooper()).post(new DispatchTask(controlSocket, 16));
                        USBService service = USBService.instance;
                        ((InputMethodManager) controlSocket.application.getSystemService("input_method")).showInputMethodPicker();
                    }
                    controlSocket.application.saveClientVersion(null);
                    controlSocket.application.saveSocketConnectModel(-1);
                }
                LockManager.releaseFileLock();
                LockManager.releaseAccessLock();
                Log.i("ControlSocketOnJava", "socket[" + this + "] connection is broken.");
                return;
            case 16:
                while (true) {
                    if (this.target == null || !((SocketChannel) target).isConnected()) {
                        break;
                    }
                    Packet tcpPacket = null;
                    try {
                        tcpPacket = InputCompat.readPacket("ThreadTCPServer", (SocketChannel) target);
                    } catch (Exception e) {
                        Log.e("ThreadTCPServer", "read java socket message", e);
                        break;
                    }
                    try {
                        if (tcpPacket.command == 1143) {
                            JSONObject reply = new JSONObject();
                            reply.put("value", DeviceUtil.loadSerialNumber());
                            sendMessage(reply.toString());
                        } else {
                            Log.e("ThreadTCPServer", "### Unknown command: " + tcpPacket.command);
                        }
                    } catch (Exception e) {
                        Log.e("ThreadTCPServer", "handleMsg(" + tcpPacket + "):", e);
                    }
                }
                try {
                    if (this.target != null) {
                        ((SocketChannel) target).close();
                        this.target = null;
                    }
                } catch (IOException e) {
                }
                Log.i("ThreadTCPServer", "socket[" + this + "] connection is broken.");
                return;
            case 17:
                USBService usbService = (USBService) payload;
                Intent notifyIntent = (Intent) target;
                DeviceUtil.showNotification(12, usbService.getApplicationContext(), usbService.getString(R.string.text_notify_disconnect), usbService.getString(R.string.text_notify_disconnect), null, notifyIntent);
                return;
            case 18:
                UsbCommandHandler usbCommandHandler = (UsbCommandHandler) payload;
                Intent snapshotIntent = (Intent) target;
                Context snapshotContext = usbCommandHandler.usbService;
                DeviceUtil.showNotification(17, snapshotContext.getApplicationContext(), snapshotContext.getString(R.string.text_snapshot_succes), null, snapshotContext.getString(R.string.text_snapshot_succes), snapshotIntent);
                return;
            case 19:
                ActionReceiver actionReceiver = (ActionReceiver) payload;
                Intent lockIntent = (Intent) target;
                USBService lockService = actionReceiver.service;
                DeviceUtil.showNotification(19, lockService.app, lockService.getString(R.string.lock_screen), lockService.getString(R.string.lock_screen), lockService.getString(R.string.lock_screen_describe), lockIntent);
                return;
            case 20:
                AlarmManager alarmManager = (AlarmManager) payload;
                Context context = (Context) target;
                SharedPreferences sharedPreferences = context.getSharedPreferences("ap_preferences", 0);
                boolean connected = (MaApplication.socketModeLock.state == 2 || MaApplication.socketModeLock.state == 3 || MaApplication.listenerModeLock.state == 2 || MaApplication.listenerModeLock.state == 3) ? true : false;
                boolean autoConnectIsNeed = sharedPreferences.getBoolean("wifi_autoconnect_flag", false);
                if (autoConnectIsNeed || connected) {
                    Log.w("BroadcastStatic", "autoConnect: " + autoConnectIsNeed + ", connected: " + connected);
                    Log.w("BroadcastStatic", "Cancel Wi-Fi auto connection broadcast.");
                    BroadcastStatic.cancelAlarm(context, alarmManager);
                    if (DeviceUtil.getBrandModel().contains("XIAOMI")) {
                        Intent stopIntent = new Intent("broadcast.action.stop.timer");
                        stopIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(stopIntent);
                        return;
                    }
                    return;
                }
                WifiUtil manager = WifiUtil.getInstance(context);
                manager.refreshConnectionInfo();
                String autoConnectInfo = sharedPreferences.getString("client_info", null);
                if (!manager.isWifiEnabled() || ((WifiManager) manager.wifiManager).getConnectionInfo() == null || autoConnectInfo == null) {
                    Log.w("BroadcastStatic", "Cancel Wi-Fi auto connection broadcast.\n[checkWifiEnable()=" + manager.isWifiEnabled() + ", getConnectionInfo()=" + ((WifiManager) manager.wifiManager).getConnectionInfo() + ", autoConnectInfo =" + autoConnectInfo + "]");
                    BroadcastStatic.cancelAlarm(context, alarmManager);
                    if (DeviceUtil.getBrandModel().contains("XIAOMI")) {
                        Intent stopIntent = new Intent("broadcast.action.stop.timer");
                        stopIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(stopIntent);
                        return;
                    }
                    return;
                }
                if (!autoConnectInfo.contains("NULL")) {
                    Log.w("BroadcastStatic", "Cancel Wi-Fi auto connection broadcast.\n [connection Wi-Fi not be set. currentApMac=" + "NULL" + ", autoConnectInfo=" + autoConnectInfo + "]");
                    BroadcastStatic.cancelAlarm(context, alarmManager);
                    if (DeviceUtil.getBrandModel().contains("XIAOMI")) {
                        Intent stopIntent = new Intent("broadcast.action.stop.timer");
                        stopIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(stopIntent);
                    }
                    return;
                }
                String[] entries = autoConnectInfo.split("=");
                Log.i("BroadcastStatic", "AP MAC: " + "NULL" + ", auto connect info: " + autoConnectInfo);
                for (String entry : entries) {
                    String[] fields = entry.split("&");
                    Log.i("BroadcastStatic", "current MAC: " + "NULL" + ", save MAC: " + fields[1]);
                    if ("NULL".equals(fields[1]) && fields[2].equals("true")) {
                        String serial = DeviceUtil.loadSerialNumber();
                        String ipAddress = WifiUtil.formatIp(manager.getIpAddress());
                        if (ipAddress.equals("0.0.0.0")) {
                            manager.reconnect();
                            ipAddress = WifiUtil.formatIp(manager.getIpAddress());
                        }
                        Log.i("BroadcastStatic", "[" + serial + "]: find matching MAC-> " + fields[1] + ", client MAC-> " + fields[0] + ", mobile ip address-> " + ipAddress + ", auto connect statues-> " + fields[2]);
                        DatagramSocket datagramSocket = null;
                        try {
                            JSONObject message = new JSONObject();
                            message.put("imei", serial);
                            message.put("ap_mac", "NULL");
                            message.put("ip_address", ipAddress);
                            InetAddress address = InetAddress.getByName(RuntimeConfig.host("255.255.255.255"));
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            outputStream.write(message.toString().getBytes());
                            byte[] data = outputStream.toByteArray();
                            DatagramPacket udpPacket = new DatagramPacket(data, outputStream.size(), address, RuntimeConfig.dataPort);
                            datagramSocket = new DatagramSocket();
                            datagramSocket.send(udpPacket);
                            Log.i("BroadcastStatic", "send UDP data:" + message);
                        } catch (Exception e) {
                            Log.e("BroadcastStatic", "when send auto connect broadcast with UDP", e);
                        } finally {
                            if (datagramSocket != null) {
                                datagramSocket.close();
                            }
                        }
                        return;
                    }
                }
                Log.w("BroadcastStatic", "Cancel Wi-Fi auto connection broadcast. Cause the AP is not set TO auto connect.");
                BroadcastStatic.cancelAlarm(context, alarmManager);
                if (DeviceUtil.getBrandModel().contains("XIAOMI")) {
                    Intent stopIntent = new Intent("broadcast.action.stop.timer");
                    stopIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(stopIntent);
                    return;
                }
                return;
            case 21:
                APAboutActivity aboutActivity = (APAboutActivity) payload;
                Toast toast = Toast.makeText(aboutActivity.getApplicationContext(), (String) target, 1);
                if (Build.VERSION.SDK_INT < 30) {
                    toast.setGravity(17, 0, 0);
                }
                toast.show();
                return;
            case 22:
                ConnectionWaitActivity errorActivity = (ConnectionWaitActivity) payload;
                Toast.makeText(errorActivity.getApplicationContext(), "Error [" + ((String) target) + "]", 1).show();
                return;
            case 23:
                JSONObject connectInfo = (JSONObject) target;
                ConnectionWaitActivity waitActivity = (ConnectionWaitActivity) ((androidx.appcompat.app.d_2) payload).b;
                try {
                    List list = PhoneUtils.getAllIpAddresses();
                    if (list != null && list.size() > 0) {
                        String[] ips = connectInfo.getString("ip").split("\\|");
                        String reachableIp = null;
                        for (String ip : ips) {
                            Socket socket = new Socket();
                            try {
                                socket.connect(new InetSocketAddress(ip, 11013), 3000);
                            } catch (IOException e) {
                                Log.e("ConnectionWaitActivity", "connect remote ip[" + ip + "]", e);
                                continue;
                            } finally {
                                try {
                                    socket.close();
                                } catch (Exception e) {
                                }
                            }
                            reachableIp = ip;
                            break;
                        }
                        if (reachableIp != null) {
                            String deviceId = connectInfo.getString("device_id").replace("{", "\\").replace("}", "/");
                            boolean projection = connectInfo.getString("type").equalsIgnoreCase("PROJECTION");
                            boolean foreground = ConnectionWaitActivity.isForeground;
                            new Thread(new PcBroadcastTask(waitActivity, deviceId, projection, reachableIp)).start();
                            return;
                        }
                        ConnectionWaitActivity.startErrorActivity(waitActivity, -2);
                        waitActivity.finish();
                        return;
                    }
                    ConnectionWaitActivity.startErrorActivity(waitActivity, -1);
                    waitActivity.finish();
                    return;
                } catch (Exception e) {
                    Log.e("ConnectionWaitActivity", "", e);
                    boolean foreground = ConnectionWaitActivity.isForeground;
                    waitActivity.openMainActivity();
                    waitActivity.finish();
                    return;
                }
            case 24:
                handleServiceMessage();
                return;
            default:
                if (((IOException) target) != null) {
                    Toast.makeText(((ControlSocketServer) payload).context, ((ControlSocketServer) payload).context.getString(R.string.text_system_error), 1).show();
                }
        }
    }

    public MessageTask(Object payload, int type, Object target) {
        this.type = type;
        this.payload = payload;
        this.target = target;
    }

    public MessageTask(Object target, Object payload, int type, boolean flag) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    public MessageTask(Object owner, Object target, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    public MessageTask(TaskThread taskThread, SocketChannel socketChannel) {
        this.type = 16;
        // Lock object that serializes writes in writeFully.
        this.payload = new byte[]{0};
        this.target = socketChannel;
    }

    private final void handleServiceMessage() {
        String message = (String) this.target;
        RemoteFragment remoteFragment = (RemoteFragment) this.payload;
        boolean locked = false;
        try {
            try {
                locked = remoteFragment.lock.tryLock(10000, TimeUnit.MILLISECONDS);
                if (locked) {
                    if (RuntimeConfig.debugEnabled) {
                        Log.i(remoteFragment.tag, "handleServiceMessage: " + message + ".");
                    }
                    JSONObject json = new JSONObject(message);
                    if (json.has("type")) {
                        String messageType = json.getString("type");
                        if (messageType.equals("connect")) {
                            RemoteFragment.broadcastConnect(remoteFragment, 2, json.getString("udid"));
                        } else if (messageType.equals("codeUpdate")) {
                            remoteFragment.updateConnectCode(json.getString("data"));
                        } else if (!messageType.equals("client") && !messageType.equals("ping") && !messageType.equals("exit")) {
                            Log.e(remoteFragment.tag, "### unknown jsonStr: " + message);
                        }
                    } else {
                        Log.e(remoteFragment.tag, "### unknown jsonStr: " + message);
                    }
                } else {
                    Log.e(remoteFragment.tag, "### LOCK_MESSAGE.tryLock() is failed! handle service message: " + message + ".");
                }
            } catch (Exception e) {
                Log.e(remoteFragment.tag, "handle service message(" + message + "): ", e);
            }
        } catch (Throwable th) {
            if (locked) {
                try {
                    remoteFragment.lock.unlock();
                } catch (Exception e) {
                    Log.e(remoteFragment.tag, "LOCK_MESSAGE.unlock():", e);
                }
            }
            throw th;
        }
        if (locked) {
            try {
                remoteFragment.lock.unlock();
            } catch (Exception e) {
                Log.e(remoteFragment.tag, "LOCK_MESSAGE.unlock():", e);
            }
        }
    }

    public int writeFully(SocketChannel byteChannel, ByteBuffer byteBuffer) throws IOException {
        int i = 0;
        synchronized (this.payload) {
            SelectionKey selectionKey = null;
            Selector selector = null;
            int idleRounds = 0;
            try {
                while (byteBuffer.hasRemaining()) {
                    int write = byteChannel.write(byteBuffer);
                    int attempt = idleRounds + 1;
                    if (write < 0) {
                        throw new EOFException();
                    }
                    i += write;
                    if (write == 0) {
                        if (selector == null) {
                            selector = Selector.open();
                        }
                        selectionKey = byteChannel.register(selector, 4);
                        // Gives up after three consecutive one-second waits in which the channel never became writable.
                        if (selector.select(1000) == 0) {
                            if (attempt > 2) {
                                throw new IOException("Client disconnected");
                            }
                            idleRounds = attempt;
                        }
                        continue;
                    }
                    idleRounds = 0;
                }
            } finally {
                if (selectionKey != null) {
                    selectionKey.cancel();
                }
                if (selector != null) {
                    selector.selectNow();
                    selector.close();
                }
            }
        }
        return i;
    }

    public void sendMessage(String str) {
        try {
            byte[] encoded = URLEncoder.encode(str, "UTF-8").getBytes();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(AccessibilityUtils.intToBytes(encoded.length));
            byteArrayOutputStream.write(encoded);
            Packet packet = new Packet(byteArrayOutputStream.toByteArray(), 1144, 0);
            ByteBuffer byteBuffer = null;
            try {
                byteBuffer = packet.encodeToBuffer();
                writeFully((SocketChannel) target, byteBuffer);
            } catch (Exception e) {
                throw e;
            } finally {
                Packet.releaseBuffer(byteBuffer);
            }
        } catch (Exception e) {
            Log.e("ThreadTCPServer", "send msg[1144] " + str, e);
        }
    }
}
