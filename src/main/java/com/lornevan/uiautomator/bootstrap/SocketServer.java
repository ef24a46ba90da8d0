package com.lornevan.uiautomator.bootstrap;

import android.os.HandlerThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.accessibility2.CommandRequest;
import app.camera.util.CompatUtils;
import app.config.RuntimeConfig;
import app.input.InputCompat;
import app.model.Packet;
import com.lornevan.totalcontrol.bootstrap.ATSService;
import scroll.ElementFinder;

/**
 * The script engine's command server, in the app (ATS mode, started by ATSService) or in the
 * instrumentation process (started by Bootstrap). It listens on 127.0.0.1:PORT. Every message is a
 * Packet with command 0 whose payload is a 4-byte big-endian length and the URL-encoded UTF-8 JSON
 * text, as ApkSocketClient.sendJson frames it. A new peer must send {"product_id":7} within
 * VERIFY_TIMEOUT ms (ConnectionHandler closes it otherwise); then each request
 * {"cmd":"action","params":{...}} is answered with {"status":n,"value":...}, {"cmd":"shutdown"}
 * ends the server, and events go out as {"event":type,"value":{...}}. Starting the server also
 * starts the bootstrap's client of the APK (ApkSocketClient, 11029).
 */
public final class SocketServer {
    public static final int PORT = 11028;
    public static final long VERIFY_TIMEOUT = 1000L;
    public static SocketServer server;
    public static ATSService launcher;

    public final int port;
    public final HashMap commands = new HashMap();
    public final HandlerThread handlerThread;
    public final ConnectionHandler handler;
    public ServerSocketChannel serverChannel;
    public volatile SocketChannel tmpSocketChannel;
    public volatile SocketChannel socketChannel;
    public volatile boolean verificationPass;
    public volatile boolean looping = true;
    public final byte[] writeLock = {0};
    public Thread acceptThread;

    public static boolean isATS() {
        return launcher != null;
    }

    public static ATSService getLauncherObject() {
        return launcher;
    }

    public static SocketServer getSocketServer() {
        return server;
    }

    /**
     * Starts the server once; launcher is the app's accessibility service in ATS mode and null in
     * instrumentation mode.
     */
    public static synchronized SocketServer start(ATSService atsLauncher, int port) throws IOException {
        if (server != null) {
            return server;
        }
        launcher = atsLauncher;
        SocketServer s = new SocketServer(port);
        s.serverChannel = ServerSocketChannel.open();
        s.serverChannel.socket().setReuseAddress(true);
        s.serverChannel.socket().bind(new InetSocketAddress(RuntimeConfig.host("127.0.0.1"), port));
        server = s;
        s.acceptThread = new Thread(s::acceptLoop, "SocketServer");
        s.acceptThread.start();
        ApkSocketClient.getInstance().start();
        return s;
    }

    private SocketServer(int port) {
        this.port = port;
        commands.put("action", new ElementFinder());
        handlerThread = new HandlerThread("SocketServerVerify");
        handlerThread.start();
        handler = new ConnectionHandler(this, handlerThread.getLooper());
    }

    /** Closes the pending (unverified) channel of the server. */
    public static void closeTmpSocketChannelOf(SocketServer s) {
        SocketChannel channel = s.tmpSocketChannel;
        s.tmpSocketChannel = null;
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                Logger.debug("close pending channel: " + e);
            }
        }
    }

    private void acceptLoop() {
        Logger.info("SocketServer listening on " + port + (isATS() ? " (ATS)" : ""));
        while (looping) {
            SocketChannel channel;
            try {
                channel = serverChannel.accept();
            } catch (IOException e) {
                break;
            }
            verificationPass = false;
            tmpSocketChannel = channel;
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, VERIFY_TIMEOUT);
            try {
                JSONObject hello = decode(InputCompat.readMessage(channel));
                if (hello == null || hello.optInt("product_id") != 7) {
                    Logger.error("illegal connection request");
                    closeTmpSocketChannelOf(this);
                    continue;
                }
                verificationPass = true;
                handler.removeMessages(1);
            } catch (Exception e) {
                Logger.error("handle connection request:", e);
                closeTmpSocketChannelOf(this);
                continue;
            }
            tmpSocketChannel = null;
            socketChannel = channel;
            Thread reader = new Thread(() -> readLoop(channel), "SocketServerClient");
            reader.setDaemon(true);
            reader.start();
        }
        Logger.info("SocketServer exit.");
    }

    private void readLoop(SocketChannel channel) {
        try {
            while (looping && channel.isOpen()) {
                JSONObject request = decode(InputCompat.readMessage(channel));
                JSONObject answer = handle(request);
                if (answer == null) {
                    break;
                }
                send(channel, answer);
            }
        } catch (Exception e) {
            Logger.debug("client gone: " + e);
        }
        try {
            channel.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** The answer to one request; null after "shutdown". */
    public JSONObject handle(JSONObject request) {
        if (request == null) {
            return new CommandResponse(2, "Invalid request").data;
        }
        String cmd = request.optString("cmd");
        if (cmd.equals("shutdown")) {
            exitLoop();
            return null;
        }
        BaseCommand command = (BaseCommand) commands.get(cmd);
        if (command == null) {
            return new CommandResponse(2, "Unknown command: " + cmd).data;
        }
        return command.execute(new CommandRequest(request.toString(), this)).data;
    }

    /** Sends an event to the verified peer; false when there is none or it cannot be written. */
    public boolean sendEvent(int type, JSONObject value) {
        SocketChannel channel = socketChannel;
        if (channel == null || !channel.isOpen()) {
            return false;
        }
        try {
            send(channel, new JSONObject().put("event", type).put("value", value));
            return true;
        } catch (Exception e) {
            Logger.debug("send event: " + e);
            return false;
        }
    }

    private void send(SocketChannel channel, JSONObject json) throws IOException {
        byte[] text = URLEncoder.encode(json.toString(), "UTF-8").getBytes("UTF-8");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(CompatUtils.toBytes(text.length));
        bos.write(text);
        ByteBuffer buffer = new Packet(bos.toByteArray(), 0, 0).encodeToBuffer();
        synchronized (writeLock) {
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }
    }

    /** The JSON of a command-0 packet, or null. */
    public static JSONObject decode(Packet packet) {
        if (packet == null || packet.command != 0 || packet.payload == null) {
            return null;
        }
        try {
            String text = CompatUtils.readLengthPrefixedString(new ByteArrayInputStream(packet.payload));
            return new JSONObject(URLDecoder.decode(text, "UTF-8"));
        } catch (IOException | JSONException e) {
            Logger.debug("decode: " + e);
            return null;
        }
    }

    /** Stops accepting, closes the channels and the bootstrap clients; the next start makes a new server. */
    public void exitLoop() {
        looping = false;
        synchronized (SocketServer.class) {
            if (server == this) {
                server = null;
                launcher = null;
            }
        }
        try {
            serverChannel.close();
        } catch (IOException e) {
            // closing anyway
        }
        closeTmpSocketChannelOf(this);
        SocketChannel channel = socketChannel;
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        handlerThread.quit();
        ApkSocketClient apk = ApkSocketClient.instance;
        if (apk != null) {
            apk.stopped = true;
            apk.interrupt();
            apk.closeSocket();
            ApkSocketClient.instance = null;
        }
    }
}
