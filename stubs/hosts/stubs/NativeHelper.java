package stubs;

import app.model.Packet;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stands in for the UDP side of the shell-side native helper process on the device: it sends the
 * RCMS datagrams a run gives it to the agent's command port (127.0.0.1:11004) and records the
 * RCMS datagrams the agent sends to the helper's own port on the native path. Like the helper,
 * it can answer the agent's "get MA state" query (276) with 277.
 * Run: java stubs.NativeHelper COMMAND[:SUBRESERVED] ... (prints the replies for 3 s).
 */
public final class NativeHelper implements Closeable {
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
