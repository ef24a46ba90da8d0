package com.lornevan.uiautomator.bootstrap;

import android.os.Message;
import android.util.Log;

import app.accessibility.AccessibilityUtils;
import action.ActionCode;
import app.camera.util.CompatUtils;
import app.comm.ControlSocket;
import app.config.RuntimeConfig;
import app.device.PhoneUtils;
import app.input.InputCompat;
import app.util.LogHelper;
import app.model.Packet;
import projection.ProjectionServerConnection;
import projection.ScreenMirrorEncoder;
import projection.ScreenProjector;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

// Runs as the MS client (mode 0), a projection client socket (mode 1) or the forward control client (mode 2)
public final class ClientSocketThread extends Thread {


    /**
     * Holds a SocketChannel in modes 0 and 2 and a Socket in mode 1; each method casts to match.
     */
    public Closeable socket = null;
    public boolean stopped = false;

    /**
     * In modes 0 and 2 inputStream is a one-byte array, so it doubles as the close lock.
     */
    private void closeChannel() {
        synchronized ((byte[]) this.inputStream) {
            if (this.socket != null) {
                SocketChannel ch = (SocketChannel) this.socket;

                try {
                    ch.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.socket = null;
            }

        }
    }

    /**
     * Always built with the mode-0 constructor.
     */
    public static synchronized ClientSocketThread getInstance() {
        if (ClientSocketThread.instance == null) {
            ClientSocketThread.instance = new ClientSocketThread();
        }

        return ClientSocketThread.instance;
    }

    /**
     * Same write loop as the default branch of write: about 3 s of consecutive 1 s select timeouts
     * abort the write.
     */
    private void writeBuffer(SocketChannel channel, ByteBuffer buf) throws IOException {
        int numWaits = 0;
        Selector writeSelector = null;
        SelectionKey writeKey = null;
        synchronized ((byte[]) this.writeLock) {
            try {
                while (buf.hasRemaining()) {
                    int n = channel.write(buf);
                    if (n >= 0) {
                        if (n == 0) {
                            if (writeSelector == null) {
                                writeSelector = Selector.open();
                            }

                            writeKey = channel.register(writeSelector, SelectionKey.OP_WRITE);
                            int code = writeSelector.select(1000L);
                            // give up once more than two selects timed out since the last successful write
                            if (code == 0 && ++numWaits > 2) {
                                throw new IOException("Client disconnected");
                            }
                        } else {
                            numWaits = 0;
                        }
                    } else {
                        throw new EOFException();
                    }
                }
            } finally {
                if (writeKey != null) {
                    writeKey.cancel();
                }

                // selectNow removes the cancelled key so the channel is deregistered before the
                // selector closes.
                if (writeSelector != null) {
                    writeSelector.selectNow();
                    writeSelector.close();
                }

            }

        }
    }

    /**
     * Closes the mode-1 Socket and drops its stream; close errors are ignored.
     */
    public synchronized void closeClientSocket() {
        try {
            if ((Socket) this.socket != null) {
                Log.i("ThreadProjectionSocketClient", "close client socket[" + (Socket) this.socket + "] connection.");
                ((Socket) this.socket).close();
            }
        } catch (Exception e) {
        }

        this.inputStream = null;
        this.socket = null;
    }

    /**
     * Mode 0 delegates to closeChannel; other modes close the channel the same way under the
     * inputStream lock.
     */
    public void closeConnection() {
        switch (mode) {
            case 0:
                this.closeChannel();
                return;

            default:
                synchronized ((byte[]) this.inputStream) {
                    if (this.socket != null) {
                        try {
                            this.socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        this.socket = null;
                    }

                }

                return;
        }

    }

    /**
     * MS session: sends the product_id handshake, then reads until stopped or disconnected. Only
     * command 2 is handled.
     */
    public void readMsLoop() throws JSONException, IOException {
        try {
            JSONObject json = new JSONObject();
            json.put("product_id", 7);
            this.sendJsonMessage(json.toString());

            while (!this.stopped && this.socket != null && ((SocketChannel) this.socket).isConnected()) {
                Packet packet = InputCompat.readMessage((SocketChannel) this.socket);
                switch (packet.command) {
                    case 2:
                        int imageFormat = packet.subReserved & '\uffff';
                        // In mode 0 owner is an ActionCode; waiters are notified in finally
                        // whatever the format.
                        synchronized ((ActionCode) this.owner) {
                            try {
                                // known formats need no handling here
                                switch (imageFormat) {
                                    case 1:
                                        break;
                                    case 2:
                                        break;
                                    case 3:
                                        break;
                                    case 4:
                                        break;
                                    default:
                                        Logger.error("### unknown image format: " + String.valueOf(imageFormat));
                                }
                            } catch (Exception e) {
                                Logger.error("Protocol_2.PROTOCOL_SCREEN_SNAPSHOT_TO_DATA_REPLAY: ", e);
                            } finally {
                                ((ActionCode) this.owner).notifyAll();
                            }
                        }
                        break;

                    default:
                        Logger.info("### unknown: " + packet.toString());
                }
            }
        } catch (Exception e) {
            Logger.error("loopReadMSG()->MS:", e);
            // Any error ends the session; run swallows it and reconnects after 3 s.
            throw e;
        }
    }

    /**
     * Mode 1 message: a 12-byte header whose bytes 8–11 give the body length. The body starts with
     * the command in bytes 0–3 and the response code in bytes 4–7, so it must be at least 8 bytes.
     */
    public void readProtocol() throws IOException {
        int bytesToRead = 0;
        int bytesRead = 0;
        MaApplication app = (MaApplication) this.owner;
        ProjectionServerConnection server = (ProjectionServerConnection) this.writeLock;
        Log.i("ThreadProjectionSocketClient", "start read client input-stream protocol.");

        while (!this.stopped) {
            byte[] header = new byte[12];

            bytesToRead = 0;
            // read may return fewer bytes than asked, so it loops until all 12 arrive; end of
            // stream first is fatal.
            do {
                bytesRead = ((DataInputStream) this.inputStream).read(header, bytesToRead, header.length - bytesToRead);
                if (bytesRead < 0) {
                    throw new IOException("Protocol header read error");
                }

                bytesToRead += bytesRead;
            } while (bytesToRead < 12);

            byte[] lentb = new byte[4];
            System.arraycopy(header, 8, lentb, 0, 4);
            int contentLength = AccessibilityUtils.bytesToInt(lentb);
            if (contentLength < 8) {
                throw new IOException("Protocol data length error: " + contentLength);
            }

            // Initial capacity capped at 8192 so a large declared length does not preallocate; the
            // buffer grows as data arrives.
            ByteArrayOutputStream dataOut = new ByteArrayOutputStream(Math.min(contentLength, 8192));
            byte[] chunk = new byte[8192];

            bytesToRead = 0;
            do {
                // The cap keeps a read from taking bytes of the next message. Example: a
                // 20000-byte body arrives in reads of at most 8192, 8192 and 3616.
                bytesRead = ((DataInputStream) this.inputStream).read(chunk, 0, Math.min(chunk.length, contentLength - bytesToRead));
                if (bytesRead < 0) {
                    throw new IOException("Protocol data read error");
                }

                dataOut.write(chunk, 0, bytesRead);
                bytesToRead += bytesRead;
            } while (bytesToRead < contentLength);
            byte[] data = dataOut.toByteArray();

            byte[] commandB = new byte[4];
            System.arraycopy(data, 0, commandB, 0, 4);
            int command = AccessibilityUtils.bytesToInt(commandB);
            commandB = new byte[4];
            System.arraycopy(data, 4, commandB, 0, 4);
            // responseCode is only logged.
            int responseCode = AccessibilityUtils.bytesToInt(commandB);
            if (RuntimeConfig.debugEnabled) {
                LogHelper.log(new StringBuilder().append((Socket) this.socket).append(": command ").append(command).append(", responseCode "), responseCode, "ThreadProjectionSocketClient");
            }

            switch (command) {
                case 105:
                    break;
                case 288:
                    Log.i("ThreadProjectionSocketClient", "Handle InputStream message MRCP_CMD_KEYFRAME_REQUEST, EncodeType " + server.encodeType);
                    Message requestMsg = new Message();
                    // Keyframe requests are forwarded as message 108 only for encode types 1 and
                    // 2; other types ignore them.
                    if (server.encodeType != 1 && server.encodeType != 2) {
                        break;
                    }

                    requestMsg.what = 108;
                    ScreenMirrorEncoder.getInstance(app).sendHandlerMessage(requestMsg);
                    break;
                case 117:
                    Log.i("ThreadProjectionSocketClient", "Handle InputStream message MRCP_CMD_OPTION_REQUEST, EncodeType " + server.encodeType);
                    Message optionMsg = new Message();
                    // The option code is big-endian at body bytes 12–13, so 14 bytes are needed.
                    // Example: 0x00 0x02 gives 2.
                    if (data.length < 14) {
                        throw new IOException("Protocol option data too short: " + data.length);
                    }
                    byte[] bt = new byte[2];
                    System.arraycopy(data, 12, bt, 0, 2);
                    short requestCode = (short) ((bt[0] & 255) << 8 | bt[1] & 255);
                    LogHelper.log(new StringBuilder("option code ").append(requestCode).append(", EncodeType "), server.encodeType, "ThreadProjectionSocketClient");
                    if (server.encodeType != 1 && server.encodeType != 2) {
                        if (server.encodeType != 3) {
                            // For encode types outside 1–3 the option is dropped and the next
                            // message is read.
                            continue;
                        }

                        // Type 3 goes to ScreenProjector: code 1 becomes what 5, code 2 becomes 4,
                        // and other codes send what 0.
                        if (requestCode == 1) {
                            optionMsg.what = 5;
                        } else if (requestCode == 2) {
                            optionMsg.what = 4;
                        }

                        ScreenProjector.getInstance(app).sendHandlerMessage(optionMsg);
                        break;
                    }

                    // Types 1 and 2 go to ScreenMirrorEncoder: code 1 becomes what 3, code 2
                    // becomes 2, and other codes send what 0.
                    if (requestCode == 1) {
                        optionMsg.what = 3;
                    } else if (requestCode == 2) {
                        optionMsg.what = 2;
                    }

                    ScreenMirrorEncoder.getInstance(app).sendHandlerMessage(optionMsg);
                    break;
                default:
                    Log.i("ThreadProjectionSocketClient", "unknown InputStream message: " + command + ".");
            }
        }

        this.stopped = true;
        Log.i("ThreadProjectionSocketClient", "read client input-stream protocol exit.");
    }


    /**
     * Mode 0 uses writeBuffer; other modes run the same loop inline.
     */
    public void write(SocketChannel channel, ByteBuffer buf) throws IOException {
        switch (mode) {
            case 0:
                this.writeBuffer(channel, buf);
                return;

            default:
                int numWaits = 0;
                Selector writeSelector = null;
                SelectionKey writeKey = null;
                synchronized ((byte[]) this.writeLock) {
                    try {
                        while (buf.hasRemaining()) {
                            int n = channel.write(buf);
                            if (n >= 0) {
                                if (n == 0) {
                                    if (writeSelector == null) {
                                        writeSelector = Selector.open();
                                    }

                                    writeKey = channel.register(writeSelector, SelectionKey.OP_WRITE);
                                    int code = writeSelector.select(1000L);
                                    // give up once more than two selects timed out since the last successful write
                                    if (code == 0 && ++numWaits > 2) {
                                        throw new IOException("Client disconnected");
                                    }
                                } else {
                                    numWaits = 0;
                                }
                            } else {
                                throw new EOFException();
                            }
                        }
                    } finally {
                        if (writeKey != null) {
                            writeKey.cancel();
                        }

                        if (writeSelector != null) {
                            writeSelector.selectNow();
                            writeSelector.close();
                        }

                    }

                }
        }
    }

    public static ClientSocketThread instance = null;
    /**
     * A one-byte lock in modes 0 and 2, but the ProjectionServerConnection in mode 1.
     */
    public final Object writeLock;
    public Object inputStream;


    /**
     * ActionCode in mode 0, MaApplication in mode 1, ControlSocket in mode 2.
     */
    public final Object owner;
    public final int mode;

    /**
     * Mode 0 frames with Packet and CompatUtils and throws on a null socket. Other modes use
     * Packet and AccessibilityUtils and only log.
     */
    public void sendJsonMessage(String str) {
        try {
            switch (mode) {
                case 0:
                    byte[] uri2 = URLEncoder.encode(str, "UTF-8").getBytes();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bos.write(CompatUtils.toBytes(uri2.length));
                    bos.write(uri2);
                    Packet packet = new Packet(bos.toByteArray(), 0, 0);
                    if (this.socket != null) {
                        ByteBuffer buffer = null;
                        try {
                            buffer = packet.encodeToBuffer();
                            this.write((SocketChannel) this.socket, buffer);
                        } catch (Exception e) {
                            throw e;
                        } finally {
                            Packet.releaseBuffer(buffer);
                        }
                        return;
                    } else {
                        throw new NullPointerException("socket is null");
                    }
                default:
                    byte[] uri = URLEncoder.encode(str, "UTF-8").getBytes();
                    ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
                    bos2.write(AccessibilityUtils.intToBytes(uri.length));
                    bos2.write(uri);
                    Packet packet2 = new Packet(bos2.toByteArray(), 0, 0);
                    if (this.socket != null) {
                        ByteBuffer buffer2 = null;
                        try {
                            buffer2 = packet2.encodeToBuffer();
                            this.write((SocketChannel) this.socket, buffer2);
                        } catch (Exception e) {
                            throw e;
                        } finally {
                            Packet.releaseBuffer(buffer2);
                        }
                        return;
                    }
                    Log.e("ForwardControlClient", "send msg(" + packet2.command + ") failed, socket is null!");
            }
        } catch (IOException e) {
            // Passes the IOException on unchecked.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Logger.info("Thread of TCP Client communication MS run.");

                while (!this.stopped) {
                    try {
                        // MS port 11026; failures are swallowed and retried every 3 s until
                        // stopped or interrupted.
                        this.closeChannel();
                        this.socket = SocketChannel.open(new InetSocketAddress("127.0.0.1", 11026));
                        Logger.info("start loopReadMSG()->MS.");
                        this.readMsLoop();
                    } catch (Exception e) {
                    }

                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException ex) {
                        break;
                    }
                }

                this.closeConnection();
                Logger.info("Thread of TCP Client communication MS exit.");
                break;

            case 1:
                MaApplication app = (MaApplication) this.owner;
                ProjectionServerConnection server = (ProjectionServerConnection) this.writeLock;

                try {
                    // Capture is switched only when projection was granted and the encode type is
                    // 1–3.
                    if (server.mediaProjection != null && server.resultIntent != null) {
                        if (server.encodeType != 1 && server.encodeType != 2 && server.encodeType != 3) {
                            Log.e("ThreadProjectionSocketClient", "unknown projection encode type " + server.encodeType + "! when Client socket coming.");
                        } else {
                            server.switchCaptureType(server.encodeType);
                        }
                    }

                    // If stream setup failed in the constructor, inputStream is null and this
                    // fails at once, which the catch handles.
                    this.readProtocol();
                } catch (Exception e) {
                    Log.e("ThreadProjectionSocketClient", "Thread of socket client(encode type " + server.encodeType + "):", e);
                    this.closeClientSocket();
                } finally {
                    // The encoder is released for types 1 and 2 however the session ends.
                    if (server.encodeType == 1 || server.encodeType == 2) {
                        ScreenMirrorEncoder.getInstance(app).release(false);
                    }
                }

                Log.i("ThreadProjectionSocketClient", "Thread of client socket exit.");
                break;

            case 2:
                ControlSocket owner = (ControlSocket) this.owner;
                Log.i("ForwardControlClient", "run.");
                int attempts = 0;

                // Up to 40 attempts 50 ms apart, about 2 s, before giving up.
                while (!this.stopped && attempts < 40) {
                    try {
                        Log.i("ForwardControlClient", "connect mobile server port 11024.");
                        this.socket = SocketChannel.open(new InetSocketAddress("127.0.0.1", 11024));
                        break;
                    } catch (Exception e) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ex) {
                            break;
                        }

                        ++attempts;
                    }
                }

                SocketChannel channel = (SocketChannel) this.socket;
                if (channel == null) {
                    Log.e("ForwardControlClient", "### Failed connect server port(11024)");
                } else {
                    // Handing the channel to owner lets its replies use the same connection.
                    owner.mainSocket = channel;
                    try {
                        JSONObject json = new JSONObject();
                        json.put("product_id", 7);
                        this.sendJsonMessage(json.toString());
                    } catch (Exception e) {
                        Log.e("ForwardControlClient", "writeJsonMsg:", e);
                    }
                }

                while (!this.stopped && this.socket != null && ((SocketChannel) this.socket).isConnected()) {
                    Packet packet;

                    try {
                        packet = InputCompat.readPacket("ForwardControlClient", (SocketChannel) this.socket);
                    } catch (Exception e) {
                        Log.i("ForwardControlClient", "read msg:", e);
                        // A read failure ends the session, while a failed handler below is only
                        // logged.
                        break;
                    }

                    try {
                        owner.handleCommand((SocketChannel) this.socket, packet);
                    } catch (Exception e) {
                        Log.i("ForwardControlClient", "handle msg(" + packet + "):", e);
                    }
                }

                // Mode 2 never reconnects; the thread ends after one session.
                this.closeConnection();
                Log.i("ForwardControlClient", "Thread of forward exit.");
                return;

        }
    }

    /**
     * Mode 1 wraps an already accepted Socket and reads from it with a DataInputStream.
     */
    public ClientSocketThread(ProjectionServerConnection connection, Socket clientSocket) {
        this.mode = 1;
        this.stopped = false;
        this.socket = clientSocket;
        this.writeLock = connection;
        this.owner = connection.application;

        try {
            new BufferedOutputStream(clientSocket.getOutputStream());
            this.inputStream = new DataInputStream(clientSocket.getInputStream());
        } catch (Exception e) {
            Log.e("ThreadProjectionSocketClient", "client socket:", e);
        }
    }

    /**
     * Mode 0: the MS client, with one-byte locks and an ActionCode for snapshot notifications.
     */
    public ClientSocketThread() {
        this.mode = 0;
        this.socket = null;
        this.stopped = false;
        this.inputStream = (new byte[]{0});
        this.writeLock = (new byte[]{0});
        this.owner = new ActionCode(24);
    }

    /**
     * Mode 2: the forward control client, handing its channel to the shared ControlSocket.
     */
    public ClientSocketThread(MaApplication app) {
        this.mode = 2;
        this.socket = null;
        this.stopped = false;
        this.inputStream = (new byte[]{0});
        this.writeLock = (new byte[]{0});
        this.owner = ControlSocket.getInstance(app, null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
