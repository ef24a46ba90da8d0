package com.lornevan.uiautomator.bootstrap;

import action.ActionCode;
import app.camera.util.CompatUtils;
import app.input.InputCompat;
import app.model.Packet;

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

/**
 * Connects to the APK on local port 11029, sends the handshake and initial requests, then reads
 * packets until stopped or disconnected, retrying every 3 s.
 */
public final class ApkSocketClient extends Thread {

    /**
     * Lazily creates the shared client; the class lock keeps two threads from both creating one.
     */
    public static ApkSocketClient getInstance() {
        if (instance == null) {
            synchronized (ApkSocketClient.class) {
                if (instance == null) {
                    instance = new ApkSocketClient();
                }
            }
        }
        return instance;
    }

    /**
     * Closing under readLock and then nulling socket makes later sends throw "socket is null" and
     * ends the read loop.
     */
    public final void closeSocket() {
        synchronized (this.readLock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }
        }
    }

    /**
     * Reverse of sendJson: the payload is a length-prefixed, URL-encoded UTF-8 JSON string. Any
     * failure is logged and yields null.
     */
    public static JSONObject decodeJson(Packet buffer) {
        try {
            String str = URLDecoder.decode(CompatUtils.readLengthPrefixedString(new ByteArrayInputStream(buffer.payload)), "utf-8");
            JSONObject json = new JSONObject(str);
            return json;
        } catch (Exception e) {
            Logger.error("getJsonObject(" + buffer.toString() + ")", e);
        }

        return null;
    }

    public SocketChannel socket = null;

    public boolean stopped = false;

    public final byte[] readLock = {0};

    /**
     * Order matters: the product_id JSON goes first, then requests 1, 3 and 8. Request 8 carries 1
     * under ATS, otherwise 2.
     */
    public final void loopReadMessages() throws JSONException, IOException {
        try {
            JSONObject json = new JSONObject();
            json.put("product_id", 7);
            this.sendJson(json.toString());
            // initial requests to the APK
            this.sendPacket(new Packet(null, 1, 0));
            this.sendPacket(new Packet(null, 3, 0));
            this.sendPacket(new Packet(null, 8, SocketServer.isATS() ? 1 : 2));
            while (true) {
                if (this.stopped || this.socket == null || !this.socket.isConnected()) {
                    break;
                }
                // A read failure is outside the per-packet try, so it ends the loop and the
                // session.
                Packet packet = InputCompat.readMessage(this.socket);
                try {
                    switch (packet.command) {
                        case 12:
                            // Only the low 16 bits of subReserved hold the image format.
                            int imageFormat = packet.subReserved & 0xFFFF;
                            synchronized (this.bufferPool) {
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
                                    Logger.error("PROTOCOL_SCREEN_SNAPSHOT_TO_DATA_REPLAY: ", e);
                                } finally {
                                    // Threads waiting on bufferPool are woken even when the format
                                    // is unknown or handling failed.
                                    this.bufferPool.notifyAll();
                                }
                            }
                            break;
                        case 7:
                            // answer with the same request that is sent at start
                            this.sendPacket(new Packet(null, 8, SocketServer.isATS() ? 1 : 2));
                            break;
                        case 2:
                            JSONObject json2 = decodeJson(packet);
                            // 1 means shown and 0 hidden; run resets it to -1 while no session is
                            // open.
                            this.showState = json2.getBoolean("is_show") ? 1 : 0;
                            // Read only to check the key; a missing key throws JSONException,
                            // which is logged below.
                            json2.getInt("ime_action");
                            break;
                        case 4:
                            decodeJson(packet).getInt("battery_property_capacity");
                            break;
                        default:
                            Logger.info("###unknown msg: " + packet.toString());
                    }
                } catch (Exception e) {
                    Logger.error(packet + ":", e);
                }
            }
        } catch (Exception e) {
            Logger.error("loopReadMSG()->APK", e);
            // Rethrown so run swallows it and reconnects after the pause.
            throw e;
        }
    }

    public final byte[] writeLock = {0};

    /**
     * Writes until buf is empty. When the channel takes nothing, it waits up to 1 s per select, so
     * three timeouts in a row, about 3 s, abort. writeLock keeps packets from different threads
     * from interleaving.
     */
    public final void writeFully(SocketChannel channel, ByteBuffer buf) {
        try {
            synchronized (this.writeLock) {
                int numWaits = 0;
                Selector writeSelector = null;
                SelectionKey writeKey = null;
                try {
                    while (buf.hasRemaining()) {
                        int n = channel.write(buf);
                        if (n < 0) {
                            throw new EOFException();
                        } else if (n != 0) {
                            numWaits = 0;
                            continue;
                        }

                        if (writeSelector == null) {
                            writeSelector = Selector.open();
                        }

                        // Re-registering returns the same key while it is still registered with
                        // this selector.
                        writeKey = channel.register(writeSelector, SelectionKey.OP_WRITE);
                        int code = writeSelector.select(1000L);
                        if (code == 0) {
                            // give up once more than two selects timed out since the last successful write
                            if (++numWaits > 2) {
                                throw new IOException("Client disconnected");
                            }
                        }
                    }
                } finally {
                    if (writeKey != null) {
                        writeKey.cancel();
                    }

                    if (writeSelector != null) {
                        // The cancelled key is removed only at the next selection, so selectNow
                        // deregisters the channel before the selector closes.
                        writeSelector.selectNow();
                        writeSelector.close();
                    }

                }
            }
        } catch (IOException e) {
            // Passes the IOException on unchecked, so callers need no throws clause.
            throw sneakyThrow(e);
        }
    }

    public final void checkClipboard() {
        try {
            this.sendPacket(new Packet(null, 0xD, 3));
        } catch (Exception e) {
            Logger.debug("whetherSendClipboardContent - Exception found: " + e);
        }
    }

    /**
     * Frame is a 4-byte length, then the URL-encoded bytes, sent as command 0. Example:
     * {"product_id":7} encodes to 26 bytes, giving a 30-byte payload.
     */
    public final void sendJson(String json) {
        try {
            byte[] uri = URLEncoder.encode(json, "UTF-8").getBytes();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(CompatUtils.toBytes(uri.length));
            bos.write(uri);
            Packet packet = new Packet(bos.toByteArray(), 0, 0);
            if (this.socket != null) {
                ByteBuffer buffer = null;
                try {
                    buffer = packet.encodeToBuffer();
                    this.writeFully(socket, buffer);
                } catch (Exception e) {
                    throw e;
                } finally {
                    Packet.releaseBuffer(buffer);
                }
            } else {
                // A missing socket is an error here, not a silent drop.
                throw new NullPointerException("socket is null");
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void sendPacket(Packet packet) {
        if (this.socket != null) {
            ByteBuffer buffer = null;
            try {
                buffer = packet.encodeToBuffer();
                this.writeFully(socket, buffer);
            } catch (Exception e) {
                throw e;
            } finally {
                Packet.releaseBuffer(buffer);
            }
        } else {
            throw new NullPointerException("socket is null");
        }
    }

    /**
     * Each session starts with showState -1 and a fresh connection.
     */
    @Override
    public final void run() {
        Logger.info("Thread of TCP Client communication APK run.");
        // 初始化socket，并通过socket获取APK进程的对应信息
        while (!stopped) {
            try {
                this.showState = -1;
                this.closeSocket();
                this.socket = SocketChannel.open(new InetSocketAddress("127.0.0.1", 11029));
                Logger.info("start loopReadMSG()->APK.");
                this.loopReadMessages();
            } catch (Exception e) {

            }

            // Connect and read failures were swallowed above; this 3 s pause paces the next
            // attempt.
            try {
                this.showState = -1;
                Thread.sleep(3000L);
            } catch (InterruptedException ex) {
                // An interrupt stops retrying and falls through to closing the socket.
                break;
            }
        }
        // 关闭socket
        this.closeSocket();
        Logger.info("Thread of TCP Client communication APK exit.");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static ApkSocketClient instance = null;

    public int showState = -1;

    /**
     * Also serves as the monitor that snapshot notifications are sent on.
     */
    public final ActionCode bufferPool = new ActionCode(24);
}
