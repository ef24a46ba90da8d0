package app.model;

import java.nio.ByteBuffer;

/**
 * The "RCMS" wire packet. Big-endian, a 12-byte header then the body:
 * magic "RCMS" (int), version (short, 1), reserved (short), length (int, bytes after the header),
 * then command (int), subReserved (int) and the payload.
 */
public class Packet {

    public static final int HEADER_SIZE = 12;

    /** The last value handed out for the reserved (sequence) field; wraps at 32767. */
    public static short nextSequence;

    public int magic = 1380142419;
    public short version = 1;
    public short reserved;
    /** Bytes after the 12-byte header: 8 + payload length. */
    public int length;
    public int command;
    public int subReserved;
    public byte[] payload;

    /** An empty packet with the given command, to be filled by parseHeader and readFrom. */
    public Packet(int command) {
        this.command = command;
        this.length = 8;
    }

    public Packet(byte[] payload, int command, int subReserved) {
        this.payload = payload;
        this.command = command;
        this.subReserved = subReserved;
        this.length = 8 + (payload != null ? payload.length : 0);
    }

    /** Reads the 12-byte header; the magic and version are taken as they come. */
    public void parseHeader(ByteBuffer buf) {
        magic = buf.getInt();
        version = buf.getShort();
        reserved = buf.getShort();
        length = buf.getInt();
    }

    /** Reads the body (length bytes): command, subReserved, then the payload. */
    public void readFrom(ByteBuffer buf) {
        command = buf.getInt();
        subReserved = buf.getInt();
        int n = length - 8;
        if (n > 0) {
            payload = new byte[n];
            buf.get(payload);
        } else {
            payload = null;
        }
    }

    /** The whole packet in a new buffer, flipped for writing. */
    public ByteBuffer encodeToBuffer() {
        int n = payload != null ? payload.length : 0;
        length = 8 + n;
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + length);
        buf.putInt(magic);
        buf.putShort(version);
        buf.putShort(reserved);
        buf.putInt(length);
        buf.putInt(command);
        buf.putInt(subReserved);
        if (n > 0) {
            buf.put(payload);
        }
        buf.flip();
        return buf;
    }

    /** Gives a buffer from encodeToBuffer back; buffers are not pooled, so only null is allowed through. */
    public static void releaseBuffer(ByteBuffer buf) {
        if (buf != null) {
            buf.clear();
        }
    }

    /** The whole packet, header included. */
    public byte[] toBytes() {
        ByteBuffer buf = encodeToBuffer();
        byte[] out = new byte[buf.remaining()];
        buf.get(out);
        return out;
    }

    @Override
    public String toString() {
        return "Packet[command=" + command + ", subReserved=" + subReserved + ", reserved=" + reserved
                + ", length=" + length + "]";
    }
}
