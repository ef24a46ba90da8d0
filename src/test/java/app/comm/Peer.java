package app.comm;

import app.accessibility.AccessibilityUtils;
import app.device.PhoneUtils;
import app.listener.BackgroundListener;
import app.model.Packet;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;

import org.json.JSONObject;

/** A PC-side peer for the tests: RCMS packets over one loopback socket, reads time out after 5 s. */
public final class Peer implements Closeable {
    public final Socket socket;
    private final DataInputStream in;

    public Peer(int port) throws IOException {
        this(new Socket("127.0.0.1", port));
    }

    public Peer(Socket socket) throws IOException {
        this.socket = socket;
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
    }

    /** Connects to a server that a test has just started, retrying while it binds (up to 3 s). */
    public static Peer connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Peer(port);
            } catch (java.net.ConnectException e) {
                if (i > 60) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** Closes the ports a started ControlSocket holds, once its threads have bound them. */
    public static void stop(ControlSocket control) throws Exception {
        MaApplication.controlSocket = null;
        if (control == null || !control.started) {
            return;
        }
        for (int i = 0; i < 100 && (control.controlThread.serverChannel == null
                || control.serialNumberThread.target == null || BackgroundListener.socket == null); i++) {
            Thread.sleep(20);
        }
        control.serverThread.stopped = true;
        control.serverThread.closeChannel();
        if (control.controlThread.serverChannel != null) {
            control.controlThread.serverChannel.close();
        }
        control.serialNumberThread.stopped = true;
        Object serial = control.serialNumberThread.target;
        if (serial instanceof ServerSocketChannel) {
            ((ServerSocketChannel) serial).close();
        }
        control.broadcastListener.stopped = true;
        if (BackgroundListener.socket != null) {
            BackgroundListener.socket.close();
        }
        control.mobileServerThread.interrupt();
        if (control.mobileServerThread.channel != null) {
            control.mobileServerThread.channel.close();
        }
    }

    /** The app JSON body: an int32 length, then the URL-encoded JSON. */
    public static byte[] body(String json) throws IOException {
        byte[] raw = URLEncoder.encode(json, "UTF-8").getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AccessibilityUtils.intToBytes(raw.length));
        out.write(raw);
        return out.toByteArray();
    }

    public static JSONObject json(Packet packet) throws Exception {
        return new JSONObject(URLDecoder.decode(PhoneUtils.readString(new ByteArrayInputStream(packet.payload)), "utf-8"));
    }

    public void send(int command, int subReserved, String json) throws IOException {
        socket.getOutputStream().write(new Packet(json == null ? null : body(json), command, subReserved).toBytes());
    }

    public Packet read() throws IOException {
        byte[] header = new byte[Packet.HEADER_SIZE];
        in.readFully(header);
        Packet packet = new Packet(0);
        packet.parseHeader(ByteBuffer.wrap(header));
        byte[] rest = new byte[packet.length];
        in.readFully(rest);
        packet.readFrom(ByteBuffer.wrap(rest));
        return packet;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
