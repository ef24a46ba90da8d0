package app.comm;

import android.os.Looper;
import android.util.Log;

import app.accessibility.AccessibilityUtils;
import app.callback.CaptureCallback;
import app.device.PhoneUtils;
import app.input.InputCompat;
import app.model.Packet;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public final class TcpComServer extends Thread implements CaptureCallback {
    public boolean connected = false;
    public final byte[] connLock = {0};
    public ServerSocketChannel serverChannel;
    public int pendingCount = 0;
    public SocketChannel pendingChannel;
    public SocketChannel currentChannel;
    public boolean active = false;
    public int state = 1;
    public final byte[] writeLock = {0};
    public final MaApplication app;

    public final androidx.appcompat.app.d_2 timeoutHandler;

    public TcpComServer(MaApplication app) {
        this.app = app;
        this.timeoutHandler = new androidx.appcompat.app.d_2(this, Looper.getMainLooper(), 5);
    }

    public static JSONObject saveJsonMessage(Packet packet) {
        try {
            if (packet.payload != null) {
                String jsonStr = URLDecoder.decode(PhoneUtils.readString(new ByteArrayInputStream(packet.payload)), "utf-8");
                return new JSONObject(jsonStr);
            }
            return null;
        } catch (Exception e) {
            Log.e("ThreadTCPServerComWithAAI", "get json from msg(" + packet + ")", e);
            return null;
        }
    }

    @Override
    public final void outputData(int reserved, Packet packet, byte[] data) {
        try {
            packet.command++;
            packet.reserved = (short) reserved;
            packet.payload = data;

            ByteBuffer buffer = null;
            try {
                buffer = packet.encodeToBuffer();
                writeFully(currentChannel, buffer);
            } catch (Exception e) {
                throw e;
            } finally {
                Packet.releaseBuffer(buffer);
            }
        } catch (Exception e) {
            Log.e("ThreadTCPServerComWithAAI", "outputData:", e);
        }
    }

    public final void closePendingChannel() {
        synchronized (this.connLock) {
            try {
                if (this.pendingChannel != null) {
                    this.pendingChannel.close();
                }
            } catch (Exception e) {
            } finally {
                this.pendingChannel = null;
            }
        }
    }

    /**
     * Writes the whole buffer; when the channel is not writable it waits up to a second at a time and gives up
     * after three waits in a row without progress.
     */
    public final void writeFully(SocketChannel channel, ByteBuffer buffer) {
        try {
            synchronized (this.writeLock) {
                if (channel == null) {
                    throw new NullPointerException("SocketChannel is null");
                }
                Selector selector = null;
                SelectionKey key = null;
                int timeoutCount = 0;
                try {
                    while (buffer.hasRemaining()) {
                        int bytesWritten = channel.write(buffer);
                        if (bytesWritten < 0) {
                            throw new EOFException();
                        } else if (bytesWritten == 0) {
                            if (selector == null) {
                                selector = Selector.open();
                            }
                            key = channel.register(selector, SelectionKey.OP_WRITE);
                            if (selector.select(1000L) == 0) {
                                timeoutCount = timeoutCount + 1;
                                if (timeoutCount > 2) {
                                    throw new IOException("Client disconnected");
                                }
                            }
                        } else {
                            // progress was made, so consecutive waits are counted again from zero
                            timeoutCount = 0;
                        }
                    }
                } finally {
                    if (key != null) {
                        key.cancel();
                    }
                    if (selector != null) {
                        selector.selectNow();
                        selector.close();
                    }
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void sendEncodedString(int reserved, String str) {
        Packet packet;
        byte[] message;
        try {
            byte[] bytes = URLEncoder.encode(str, "UTF-8").getBytes();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(AccessibilityUtils.intToBytes(bytes.length));
            byteArrayOutputStream.write(bytes);
            message = byteArrayOutputStream.toByteArray();
            packet = new Packet(message, reserved, 0);
            if (this.currentChannel != null) {
                ByteBuffer buffer = null;
                try {
                    buffer = packet.encodeToBuffer();
                    this.writeFully(this.currentChannel, buffer);
                } catch (Exception e) {
                    throw e;
                } finally {
                    Packet.releaseBuffer(buffer);
                }
            } else {
                throw new NullPointerException("socket is null");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final void run() {
        Log.i("ThreadTCPServerComWithAAI", TcpComServer.class.getName() + " run.");
        try {
            this.serverChannel = ServerSocketChannel.open();
            this.serverChannel.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 11029));
            while (true) {
                pendingChannel = serverChannel.accept();
                Log.i("ThreadTCPServerComWithAAI", "new connection: " + pendingChannel + ".");
                int product_id = 0;
                try {
                    try {
                        timeoutHandler.removeMessages(1);
                        timeoutHandler.sendEmptyMessageDelayed(1, 100L);
                        connected = false;
                        JSONObject json = saveJsonMessage(InputCompat.readPacket("ThreadTCPServerComWithAAI", pendingChannel));
                        if (json != null) {
                            product_id = json.getInt("product_id");
                        }
                        if (product_id != 7) {
                            Log.e("ThreadTCPServerComWithAAI", "illegal connection request!");
                            closePendingChannel();
                            continue;
                        }
                        connected = true;
                    } catch (Exception e2) {
                        Log.e("ThreadTCPServerComWithAAI", "handle connection request:", e2);
                        closePendingChannel();
                        continue;
                    }
                } catch (Throwable th) {
                    throw th;
                }
                currentChannel = pendingChannel;
                new ClientReaderThread(this, currentChannel, 0).start();
            }
        } catch (Exception ex) {
            Log.e("ThreadTCPServerComWithAAI", "###", ex);
        } finally {
            if (serverChannel != null) {
                try {
                    serverChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                serverChannel = null;
            }
        }
        Log.i("ThreadTCPServerComWithAAI", TcpComServer.class.getName() + " exit.");
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
