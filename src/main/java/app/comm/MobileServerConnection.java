package app.comm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

import app.accessibility.AccessibilityUtils;
import app.audio.AudioRecorderThread2;
import app.callbacks.UsbCommandHandler;
import app.config.RuntimeConfig;
import app.device.PhoneUtils;
import app.input.InputCompat;
import app.model.Packet;
import projection.ProjectionServerConnection;
import projection.ProjectionWorkerThread;

/**
 * Thread that keeps the connection with the local Mobile Server on port 11022
 * and handles the messages it sends.
 */
public final class MobileServerConnection extends Thread {

    public static final int DEFAULT_FLAG = 0;

    public final MaApplication app;
    public final ControlSocket controller;
    public SocketChannel channel = null;

    /**
     * Byte arrays used only as monitors. writeLock serializes writeFully, so packets written from
     * different threads never interleave on the channel. readLock guards the close at the end of
     * run().
     */
    public final byte[] readLock = {0};
    public final byte[] writeLock = {0};

    public boolean connected = false;
    public String clientIp;

    public ProjectionWorkerThread screenThread;

    public MobileServerConnection(MaApplication app, ControlSocket controller) {
        this.app = app;
        this.controller = controller;
    }

    /**
     * Returns null instead of throwing when the body cannot be read, decoded or parsed. Callers
     * that use the result directly then throw NullPointerException, which reaches run() and is
     * logged for that message only.
     */
    public static JSONObject parseJson(Packet msg) {
        try {
            byte[] raw = msg.payload;
            ByteArrayInputStream content = new ByteArrayInputStream(raw);
            String jsonString = PhoneUtils.readString(content);
            jsonString = URLDecoder.decode(jsonString, "utf-8");
            return new JSONObject(jsonString);
        } catch (Exception ex) {
            Log.e("CommunicationWithMobileServer", "get json from msg(" + msg + ")", ex);
        }
        return null;
    }

    /**
     * Sends socket command.
     *
     * @param id   to pair
     * @param json command
     */
    public final void sendRequest(int id, long timeout, String json, boolean sync) throws JSONException {
        JSONObject packet = new JSONObject();
        packet.put("sync", sync);
        packet.put("timeout", timeout);
        packet.put("cmd", json);

        sendJson(2023,
                id, packet.toString());
    }

    /**
     * @param msg socket message.
     */
    public final void handleMessage(Packet msg) throws IOException, JSONException {
        final int protocol = msg.command;
        if (RuntimeConfig.debugEnabled)
            Log.i("CommunicationWithMobileServer", "receive msg: " + msg);

        // Everything from here on handles only commands 2001 and above. The packet is passed on
        // re-serialized, header included.
        if (protocol < 2001) {
            // Lower protocol numbers are handed over to the USB service.
            USBService service = USBService.instance;
            MaApplication.runTask(new UsbCommandHandler(service, msg.toBytes()));
            return;
        }


        JSONObject data = null;
        final ControlSocket ctl = this.controller;
        final MaApplication app = this.app;
        switch (protocol) {
            case 2008: {
                // Command 2008 carries its status in subReserved rather than in a JSON body.
                boolean connected = msg.subReserved != 0;
                Log.i("CommunicationWithMobileServer", "Mobile Server control-port connect status: " + connected);
                this.connected = connected;

                // Trigger relative action.
                Intent intent = new Intent("BROADCAST_ACTION_HANDLE_CONNECT_STATUS");
                intent.setPackage(app.getPackageName());
                intent.putExtra("connect_status", connected);
                app.sendBroadcast(intent);
                // foregroundPackage is cleared on both connect and disconnect.
                ControlSocket.getInstance(app, null).foregroundPackage = null;

                if (connected) {
                    MaApplication.setListenerMode(2);
                    app.saveDisplayMetrics(null);
                    BroadcastStatic.sendToOwnPackage(app, new Intent("BROADCAST_TCP_SKIP_TO_MAIN_ACTIVITY"));
                    BroadcastStatic.sendToOwnPackage(app, new Intent("BROADCAST_WAIT_SKIP_TO_MAIN_ACTIVITY"));
                } else {
                    // On disconnect the client version and connect model are reset to the same
                    // defaults (null and -1) that command 2048 uses for missing keys.
                    app.saveClientVersion(null);
                    app.saveSocketConnectModel(-1);
                    MaApplication.setListenerMode(1);
                    ProjectionServerConnection.getInstance(app).releaseMediaProjection();
                }
                break;
            }
            case 2002: {
                try {
                    JSONObject reply = parseJson(msg);
                    int status = reply.getInt("connect_status");
                    int protocolModel = reply.getInt("connect_model");
                    ProjectionServerConnection.getInstance(app).setRemoteConnected(status != 0);
                    Log.i("CommunicationWithMobileServer", "Mobile Server screen-port connect status: " + status);

                    //Transmit screen data to MobileServer
                    if (protocolModel == 2) {
                        if (status == 1) {
                            Thread t = screenThread;
                            // A new worker is started only when none is running, so two workers
                            // never share the session.
                            if (t == null || !t.isAlive() || t.isInterrupted()) {
                                ProjectionServerConnection connection =
                                        ProjectionServerConnection.getInstance(app);
                                ProjectionWorkerThread thread = new ProjectionWorkerThread();
                                thread.stopped = false;
                                thread.connection = connection;
                                screenThread = thread;
                                thread.start();
                            }
                        } else if (protocolModel == 2) {
                            // The worker is stopped by setting stopped and then interrupting it.
                            // Clearing the field lets the next status 1 start a fresh worker.
                            ProjectionWorkerThread t = screenThread;
                            if (t != null) {
                                Log.i("TransmitScreenDataMsg", "exit()");
                                t.stopped = true;
                                t.interrupt();
                                screenThread = null;
                            }
                        }
                    }

                    if (status == 1) {
                        MaApplication.setListenerMode(3);
                        ContainerActivityGroup.sendInterfaceChangeBroadcast(app, 4);
                    } else {
                        // Listener mode is left unchanged while listenerModeLock.state is 1.
                        if (MaApplication.listenerModeLock.state != 1)
                            MaApplication.setListenerMode(2);
                        ContainerActivityGroup.sendInterfaceChangeBroadcast(app, 1);
                    }
                } catch (JSONException ex) {
                    Log.e("CommunicationWithMobileServer", "PROTOCOL_PROJECTION_SOCKET_CONNECTION_STATUS_REPLY:", ex);
                }
                break;
            }
            case 2004: {
                ProjectionServerConnection.getInstance(app).stopServer();
                break;
            }
            case 2024: {
                data = parseJson(msg);
                String stringResult = data.getString("result");
                ByteArrayOutputStream content = new ByteArrayOutputStream();

                // The reply body is two zero ints, then the result length and its bytes. A null or
                // empty result writes length 0 and no bytes. For "ok" the ints are 0, 0, 2,
                // followed by the 2 bytes. The length counts bytes, not characters.
                PhoneUtils.writeInt(content, 0);
                PhoneUtils.writeInt(content, 0);
                if (TextUtils.isEmpty(stringResult)) {
                    PhoneUtils.writeInt(content, 0);
                } else {
                    byte[] resultBuf = stringResult.getBytes();
                    PhoneUtils.writeInt(content, resultBuf.length);
                    content.write(resultBuf);
                }
                // Reusing subReserved keeps the result paired with the id given to sendRequest.
                int commandId = msg.subReserved;
                msg = new Packet(content.toByteArray(), 134, commandId);
                USBService.instance.handleCommandResult(msg.toBytes());
                break;
            }
            case 2032: {
                try {
                    data = parseJson(msg);
                    int model = data.getInt("connected_mode");
                    // Mode 0 is ignored. commit() writes the preference synchronously on this
                    // thread.
                    if (model != 0) {
                        String deviceName = data.getString("connected_device_name");
                        Log.i("CommunicationWithMobileServer", "device name " + deviceName + ", connection model " + model);

                        SharedPreferences.Editor editor = app.prefsEditor;
                        editor.putString("connected_device_name", deviceName);
                        editor.commit();
                        app.saveConnectedMode(model);

                        if (model == 7) {
                            Context context = app;
                            BroadcastStatic.sendToOwnPackage(context, new Intent("broadcast.action.trigger.recognition.headset"));
                        }
                    }
                } catch (JSONException ex) {
                    Log.e("CommunicationWithMobileServer", "PROTOCOL_CONNECTED_DEVICE_INFO_REPLAY", ex);
                }
                break;
            }

            // These commands are only logged, never answered.
            case 2034:
            case 2036: {
                Log.w("CommunicationWithMobileServer", "# Not support SNAPSHOT command: " + protocol);
                break;
            }

            case 2038: {
                try {
                    data = parseJson(msg);
                    int channel = data.getInt("channel");
                    Log.i("CommunicationWithMobileServer", "screen connect channel: " + channel);
                    ctl.screenChannel = channel;
                } catch (Exception ex) {
                    Log.e("CommunicationWithMobileServer", "PROTOCOL_GET_STATUS_REPLAY", ex);
                }
                break;
            }

            case 2039: {
                // Shared memory channel
                if (!ControlSocket.isPortAvailable(11024)) {
                    ctl.startForwardThread();
                } else if (ProjectionServerConnection.isHuaweiHarmonyOs()) {
                    SharedMemoryTransmitter transmitter = SharedMemoryTransmitter.getInstance();
                    if (transmitter.control1Channel == null || transmitter.control1Buffer == null
                            || transmitter.control2Channel == null || transmitter.control2Buffer == null) {
                        Log.e("CommunicationWithMobileServer", "###Transmitter initialize context failed!");
                        break;
                    } else {
                        ctl.startTransmitThread();
                    }
                } else {
                    Log.e("CommunicationWithMobileServer", "###Unknown connect status.");
                }

                break;
            }
            case 2014: {
                try {
                    PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                    boolean state = pm.isScreenOn();

                    JSONObject content = new JSONObject();
                    content.put("screen_interactive_state", (state) ? 1 : 0);

                    // The reply goes out on this reader thread through writeFully, so the thread
                    // blocks until the reply is written or the write gives up.
                    sendJson(2013,
                            0, content.toString());
                } catch (Exception ex) {
                    Log.e("CommunicationWithMobileServer", "PROTOCOL_SCREEN_INTERACTIVE_STATE_REPLY:", ex);
                }
                break;
            }
            case 2030: {
                data = null;
                try {
                    data = parseJson(msg);
                    if (data.has("ip_address")) {
                        this.clientIp = data.getString("ip_address");
                        Log.i("CommunicationWithMobileServer", "PC Client ip: " + clientIp);
                    }
                } catch (JSONException ex) {
                    Log.e("CommunicationWithMobileServer", "PROTOCOL_CLIENT_IP_REPLY(" + data + ")", ex);
                }
                break;
            }

            case 2012: {
                // The body is parsed and then serialized again before it is posted, so malformed
                // input throws here instead of being posted.
                String json = parseJson(msg).toString();
                MaApplication.sendMessage(1126, json);
                break;
            }
            case 2041: {
                try {
                    AudioRecorderThread2.ensureStarted(app);
                } catch (Exception ex) {
                    Log.e("CommunicationWithMobileServer", "# start audio service:", ex);
                }
                break;
            }
            case 2043: {
                try {
                    AudioRecorderThread2.getInstance(app).exit2();
                } catch (Exception ex) {
                    Log.e("CommunicationWithMobileServer", "stop audio service:", ex);
                }
                break;
            }

            case 2048: {
                try {
                    data = parseJson(msg);
                    Log.i("CommunicationWithMobileServer", data.toString());
                    // Keys that are missing reset the stored value instead of keeping the old one.
                    if (data.has("version"))
                        app.saveClientVersion(data.getString("version"));
                    else
                        app.saveClientVersion(null);

                    if (data.has("connect_model")) {
                        app.saveSocketConnectModel(data.getInt("connect_model"));
                    } else {
                        app.saveSocketConnectModel(-1);
                    }
                } catch (Exception ex) {
                    Log.e("CommunicationWithMobileServer", "stop audio service:", ex);
                }

                break;
            }

            default:
                Log.i("CommunicationWithMobileServer", "Unknown msg: " + msg.toString());
                break;
        }
    }

    public final boolean isSocketConnected() {
        return (channel != null && channel.isConnected());
    }

    /**
     * Writes the whole buffer; gives up after three write waits in a row time out.
     * Checked I/O errors are rethrown without being declared.
     */
    public final void writeFully(SocketChannel channel, ByteBuffer buffer) {
        try {
            synchronized (writeLock) {
                SelectionKey key = null;
                Selector selector = null;
                try {
                    int expire = 0;
                    // expire counts consecutive one-second waits in which the channel never became
                    // writable. Any progress resets it. After the third empty wait expire is 3 (>
                    // 2), so a stall fails after about 3 s.
                    while (buffer.hasRemaining()) {
                        int len = channel.write(buffer);
                        if (len < 0) {
                            throw new EOFException();
                        } else if (len == 0) {
                            if (selector == null)
                                selector = Selector.open();
                            key = channel.register(selector, SelectionKey.OP_WRITE);
                            if (selector.select(1000) == 0) {
                                expire++;
                                if (expire > 2)
                                    throw new IOException("Client disconnected");
                            }
                        } else {
                            expire = 0;
                        }
                    }
                } finally {
                    // The key is cancelled, then selectNow() processes the cancelled key before
                    // the selector closes, so the channel leaves the selection state.
                    if (key != null) key.cancel();
                    if (selector != null) {
                        selector.selectNow();
                        selector.close();
                    }
                }
            }
        } catch (Throwable ex) {
            // Checked exceptions such as EOFException reach the caller unchanged, even though they
            // are not declared.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Uses the same framing as MessageTask: the length prefix, then the URL-encoded text. A null
     * channel raises NullPointerException through sneakyThrow.
     */
    public final void sendJson(int protocol, int subReserved, String args) {
        Packet msg;
        try {
            byte[] raw = URLEncoder.encode(args, "UTF-8").getBytes();

            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] lenBuffer = AccessibilityUtils.intToBytes(raw.length);
            content.write(lenBuffer);
            content.write(raw);

            msg = new Packet(content.toByteArray(), protocol, subReserved);
            if (channel == null)
                throw new NullPointerException("socket is null");

            ByteBuffer buffer = null;
            try {
                buffer = msg.encodeToBuffer();
                writeFully(channel, buffer);
            } catch (Exception ex) {
                throw ex;
            } finally {
                Packet.releaseBuffer(buffer);
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public final void sendMessage(Packet msg) {
        if (channel == null)
            throw new NullPointerException("socket is null");

        ByteBuffer buffer = null;
        try {
            buffer = msg.encodeToBuffer();
            writeFully(channel, buffer);
        } catch (Exception ex) {
            throw ex;
        } finally {
            Packet.releaseBuffer(buffer);
        }
    }

    @Override
    public final void run() {
        Log.i("CommunicationWithMobileServer", "Thread of connect with Mobile Server process run.");
        boolean isError = false;
        MaApplication.setListenerMode(0);

        // The connect is tried up to 60 times with 50 ms pauses, about 3 s plus connect time in
        // total. An interrupt ends the retries early, and channel then stays null, which skips the
        // read loop.
        for (int i = 0; i < 60; i++) {
            try {
                channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", 11022));
                break;
            } catch (Exception ex) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException error) {
                    break;
                }
            }
        }

        if (channel == null) {
            Log.e("CommunicationWithMobileServer", "failed connect server port(11022)");
        } else {
            MaApplication.setListenerMode(1);
            try {
                Log.i("CommunicationWithMobileServer", "request connect state from MobileServer.");
                JSONObject data = new JSONObject();
                // Identification is sent first as command 0, followed by the empty-body requests.
                // Their replies are handled only by the loop below, after all of them have been
                // written. A failed write skips the rest of the requests, but the loop still runs.
                data.put("product_id", 7);
                sendJson(0, 0, data.toString());

                sendMessage(new Packet(null, 2007, 0));
                sendMessage(new Packet(null, 2001, 0));
                sendMessage(new Packet(null, 2031, 0));
                sendMessage(new Packet(null, 2037, 0));
                sendMessage(new Packet(null, 2029, 0));
                sendMessage(new Packet(null, 2047, 0));
            } catch (Exception ignored) {
                Log.e("CommunicationWithMobileServer", "writeJsonMsg:", ignored);
            }
        }

        while (channel != null && channel.isConnected()) {
            Packet msg;
            try {
                msg = InputCompat.readPacket("CommunicationWithMobileServer", channel);
            } catch (Exception ex) {
                // Only a read failure ends the loop with isError set. Exceptions from
                // handleMessage are logged and reading continues.
                Log.i("CommunicationWithMobileServer", "socket read:", ex);
                isError = true;
                break;
            }

            try {
                handleMessage(msg);
            } catch (Exception ex) {
                Log.e("CommunicationWithMobileServer", "### handle " + msg + ":", ex);
            }
        }

        MaApplication.setListenerMode(0);

        synchronized (readLock) {
            // The channel is set to null under readLock. After that, isSocketConnected() returns
            // false and the send methods throw "socket is null".
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                channel = null;
            }
        }

        // This teardown runs on every exit. The disconnect broadcast is sent only after a read
        // failure.
        connected = false;
        ProjectionServerConnection.getInstance(app).setRemoteConnected(false);
        ContainerActivityGroup.sendInterfaceChangeBroadcast(app, 1);
        ControlSocket.getInstance(app, null).refreshConnections();

        try {
            AudioRecorderThread2.ensureStarted(app);
        } catch (Exception ex) {
            Log.e("CommunicationWithMobileServer", "# start audio service:", ex);
        }

        if (isError) {
            Intent intent = new Intent("BROADCAST_ACTION_HANDLE_CONNECT_STATUS");
            intent.setPackage(app.getPackageName());
            intent.putExtra("connect_status", false);
            app.sendBroadcast(intent);
        }
        Log.i("CommunicationWithMobileServer", "Thread of monitor Mobile Server exit.");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
