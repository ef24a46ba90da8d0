package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.model.Packet;

/**
 * Stands for the shell-side "Mobile Server" process of the device, which the agent reaches on
 * 127.0.0.1:11022 (MobileServerConnection, and the short apk-version notices of MessageTask).
 * It accepts every connection, answers the client's opening requests (2007 with 2008 "not
 * connected", 2001 with 2002 {"connect_status":0,"connect_model":0}), answers each shell command
 * 2023 with 2024 {"result":""} under the same id, and records every packet it is sent; push()
 * sends the agent the Mobile Server's own messages (2014, 2030, 2038, ...).
 * Packets are RCMS: magic "RCMS", version 1, reserved, length, command, subReserved, payload.
 * The nested NativeHelper stands for the UDP side of the shell-side native helper process, and
 * NativeProcess for the device's local native process on TCP 127.0.0.1:11005.
 */
public class MobileServer implements Closeable {

    public static final int PORT = 11022;

    /** One received packet; json is the decoded body when it has the app's length-prefixed form. */
    public static final class Received {
        public final int command;
        public final int subReserved;
        public final byte[] payload;
        public final String json;

        Received(int command, int subReserved, byte[] payload) {
            this.command = command;
            this.subReserved = subReserved;
            this.payload = payload;
            this.json = decode(payload);
        }

        @Override
        public String toString() {
            return command + "/" + subReserved + (json != null ? " " + json : "");
        }
    }

    public final List<Received> received = new ArrayList<>();
    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();

    public MobileServer() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread acceptor = new Thread(this::acceptLoop, "MobileServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (clients) {
                    clients.add(socket);
                }
                Thread reader = new Thread(() -> readLoop(socket), "MobileServer-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                in.readInt();   // magic
                in.readShort(); // version
                in.readShort(); // reserved
                int length = in.readInt();
                int command = in.readInt();
                int subReserved = in.readInt();
                byte[] payload = new byte[length - 8];
                in.readFully(payload);
                Received r = new Received(command, subReserved, payload);
                synchronized (received) {
                    received.add(r);
                    received.notifyAll();
                }
                answer(r, out);
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    /** The replies of the Mobile Server to the requests it knows. */
    protected void answer(Received r, DataOutputStream out) throws IOException {
        switch (r.command) {
            case 2007:
                send(out, 2008, 0, null);
                break;
            case 2001:
                send(out, 2002, 0, "{\"connect_status\":0,\"connect_model\":0}");
                break;
            case 2023:
                send(out, 2024, r.subReserved, "{\"result\":\"\"}");
                break;
            default:
                break;
        }
    }

    /** Sends one packet; json (if any) goes as the length-prefixed URL-encoded body. */
    public static synchronized void send(DataOutputStream out, int command, int subReserved, String json) throws IOException {
        byte[] body = new byte[0];
        if (json != null) {
            byte[] raw = URLEncoder.encode(json, "UTF-8").getBytes("US-ASCII");
            body = ByteBuffer.allocate(4 + raw.length).putInt(raw.length).put(raw).array();
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        p.write(new byte[] {'R', 'C', 'M', 'S'});
        p.writeShort(1);
        p.writeShort(0);
        p.writeInt(8 + body.length);
        p.writeInt(command);
        p.writeInt(subReserved);
        p.write(body);
        out.write(packet.toByteArray());
        out.flush();
    }

    /** Sends one packet of the Mobile Server's own to every client still connected (the agent). */
    public void push(int command, int subReserved, String json) {
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    send(new DataOutputStream(s.getOutputStream()), command, subReserved, json);
                } catch (IOException e) {
                    // a short-lived client (the apk-version notice) has gone
                }
            }
        }
    }

    /** The first packet with this command received within timeoutMs, or null. */
    public Received await(int command, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Received r : received) {
                    if (r.command == command) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    static String decode(byte[] payload) {
        if (payload.length < 4) {
            return null;
        }
        int n = ByteBuffer.wrap(payload).getInt();
        if (n != payload.length - 4) {
            return null;
        }
        try {
            return URLDecoder.decode(new String(payload, 4, n, "US-ASCII"), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients) {
                s.close();
            }
        }
    }

    /**
     * The UDP side of the shell-side native helper process: it sends the RCMS datagrams a run
     * gives it to the agent's command port (127.0.0.1:11004) and records the RCMS datagrams the
     * agent sends to the helper's own port (RuntimeConfig.inputPort, 11009) on the native path.
     * Like the helper, it can answer the agent's "get MA state" query (276) with 277.
     * Run: java stubs.MobileServer$NativeHelper COMMAND[:SUBRESERVED] ... (prints the replies for 3 s).
     */
    public static final class NativeHelper implements Closeable {
        public static final int AGENT_PORT = 11004;
        public final DatagramSocket socket;
        public final List<Packet> received = new ArrayList<>();
        /** When set, each "get MA state" query (276, reserve 2) is answered with 277 and this operation. */
        public volatile Integer maStateOperation;
        private final Thread reader;

        public NativeHelper(int port) throws Exception {
            socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
            reader = new Thread(this::readLoop, "native-helper-stand-in");
            reader.setDaemon(true);
            reader.start();
        }

        private void readLoop() {
            byte[] buf = new byte[65536];
            while (!socket.isClosed()) {
                DatagramPacket datagram = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(datagram);
                } catch (Exception e) {
                    return;
                }
                ByteBuffer in = ByteBuffer.wrap(datagram.getData(), 0, datagram.getLength());
                Packet packet = new Packet(0);
                packet.parseHeader(in);
                packet.readFrom(in);
                synchronized (received) {
                    received.add(packet);
                    received.notifyAll();
                }
                Integer operation = maStateOperation;
                if (operation != null && packet.command == 276 && packet.subReserved == 2) {
                    try {
                        send(277, (operation << 16) | 2, null);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }

        /** Sends one RCMS packet to the agent. */
        public void send(Packet packet) throws Exception {
            byte[] bytes = packet.toBytes();
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), AGENT_PORT));
        }

        public void send(int command, int subReserved, byte[] payload) throws Exception {
            send(new Packet(payload, command, subReserved));
        }

        /** The first recorded packet with this command, waiting up to timeoutMs; null if none came. */
        public Packet await(int command, long timeoutMs) throws InterruptedException {
            return await(p -> p.command == command, timeoutMs);
        }

        public Packet await(Predicate<Packet> match, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (received) {
                while (true) {
                    for (Packet p : received) {
                        if (match.test(p)) {
                            return p;
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return null;
                    }
                    received.wait(left);
                }
            }
        }

        @Override
        public void close() {
            socket.close();
        }

        public static void main(String[] args) throws Exception {
            try (NativeHelper helper = new NativeHelper(Integer.getInteger("native.port", 11009))) {
                for (String arg : args) {
                    String[] parts = arg.split(":");
                    helper.send(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0, null);
                }
                Thread.sleep(3000);
                synchronized (helper.received) {
                    for (Packet p : helper.received) {
                        System.out.println(p);
                    }
                }
            }
        }
    }

    /**
     * The TCP side of the device's local native process on 127.0.0.1:11005 (the old framebuffer
     * and input daemon). It records what every connection sends: a plain text command ("save:...",
     * "auto_calibration"), written whole before the client closes, or a framed command
     * [len][119][1][16][0 x4][cmdLen][cmd] (big-endian ints) that it answers with the header
     * "RCMS" + version 1. A framed "dump:PATH" writes the raw frame the client draws (red, green,
     * blue, XReverse or YReverse by the file name) as ARGB8888 stored B,G,R,A per pixel at
     * tc.root + PATH, the width and height given. A connection that sends nothing is held open.
     */
    public static final class NativeProcess implements Closeable {
        public static final int PORT = 11005;
        public final ServerSocket server;
        public final List<String> received = new ArrayList<>();
        public final int width;
        public final int height;

        public NativeProcess(int width, int height) throws IOException {
            this.width = width;
            this.height = height;
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        Thread c = new Thread(() -> serve(s), "native-process-conn");
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "native-process-stand-in");
            t.setDaemon(true);
            t.start();
        }

        private void serve(Socket s) {
            try (Socket socket = s) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    all.write(buf, 0, n);
                    byte[] b = all.toByteArray();
                    if (b.length >= 36 && ByteBuffer.wrap(b, 4, 4).getInt() == 119) {
                        int len = ByteBuffer.wrap(b, 0, 4).getInt();
                        if (b.length < len + 4) {
                            continue;
                        }
                        String command = new String(b, 36, ByteBuffer.wrap(b, 32, 4).getInt(), "UTF-8");
                        if (command.startsWith("dump:")) {
                            dump(command.substring(5));
                        }
                        record(command);
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        out.writeBytes("RCMS");
                        out.writeShort(1);
                        out.flush();
                        return;
                    }
                }
                if (all.size() > 0) {
                    record(new String(all.toByteArray(), "UTF-8"));
                }
            } catch (IOException e) {
                // the client went away
            }
        }

        private void record(String command) {
            synchronized (received) {
                received.add(command);
                received.notifyAll();
            }
        }

        private void dump(String devicePath) throws IOException {
            String name = new java.io.File(devicePath).getName();
            ByteBuffer frame = ByteBuffer.allocate(width * height * 4);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int r = 0, g = 0, b = 0;
                    if (name.startsWith("red")) {
                        r = 0xff;
                    } else if (name.startsWith("green")) {
                        g = 0xff;
                    } else if (name.startsWith("blue")) {
                        b = 0xff;
                    } else {
                        int v = name.startsWith("X") ? x & 0xff : y & 0xff;
                        r = g = b = v;
                    }
                    frame.put((byte) b).put((byte) g).put((byte) r).put((byte) 0xff);
                }
            }
            java.io.File file = new java.io.File(System.getProperty("tc.root", "") + devicePath);
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), frame.array());
        }

        /** The first recorded command starting with prefix, waiting up to timeoutMs; null if none came. */
        public String await(String prefix, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (received) {
                while (true) {
                    for (String c : received) {
                        if (c.startsWith(prefix)) {
                            return c;
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return null;
                    }
                    received.wait(left);
                }
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
