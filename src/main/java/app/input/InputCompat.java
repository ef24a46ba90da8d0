package app.input;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import app.callbacks.CallbackHost;
import app.locale.Strings;
import app.model.Packet;
import app.util.LogHelper;

import com.lornevan.totalcontrol.R;
import com.lornevan.uiautomator.bootstrap.Logger;
import com.lornevan.uiautomator.bootstrap.ProxyHelper;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.logging.Level;

public abstract class InputCompat {
    public static Context appContext;
    public static Boolean cachedFlag;
    public static boolean menuKeyLookupDone;
    public static Method onMenuKeyEventMethod;
    public static boolean onKeyListenerLookupDone;
    public static Field onKeyListenerField;

    public abstract void onFailure(Throwable t2);

    public abstract void onStateChanged(int state);

    public abstract void onTypefaceLoaded(Typeface typeface, boolean bold);

    // ========== value clamp helpers ==========

    public static int clampInt(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public static float clampFloat(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * @return the caller's file, line and method name
     */
    public static String callerMethodLocation() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // index 0 is this method, index 1 is its caller
        StackTraceElement s = stackTrace[1];
        return ".(" +
                s.getFileName() +
                ':' +
                s.getLineNumber() +
                ") " +
                s.getMethodName() +
                "()";
    }

    /**
     * @return the caller's file and line
     */
    public static String callerFileLocation() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // index 0 is this method, index 1 is its caller
        StackTraceElement s = stackTrace[1];
        return ".(" +
                s.getFileName() +
                ':' +
                s.getLineNumber() +
                ')';
    }

    public static String getResourceName(Context context, int resid) {
        try {
            String name;
            if (resid != -1) {
                name = context.getResources().getResourceEntryName(resid);
            } else {
                name = "UNKNOWN";
            }

            return name;
        } catch (Exception e2) {
            String str = "?";
            return LogHelper.concatInt(resid, str);
        }
    }

    /**
     * Returns the resource name of the view's ID.
     *
     * @param view the view to get the resource name from.
     * @return resource name
     */
    public static String getViewResourceName(View view) {
        String resourceName;
        try {
            Resources res = view.getContext().getResources();
            resourceName = res.getResourceEntryName(view.getId());
        } catch (Exception cause) {
            // ignore
            resourceName = "UNKNOWN";
        }
        return resourceName;
    }

    // -----------------------------------------------------------------------
    //  Packet parsing utilities
    // -----------------------------------------------------------------------

    /**
     * Parse a Packet from a raw byte array using the pooled ByteBuffer on
     * CallbackHost, falling back to allocation only for oversized data.
     *
     * @param tag  log tag
     * @param data raw packet data (header + payload)
     * @return parsed Packet
     */
    public static Packet parsePacket(String tag, byte[] data) {
        ByteBuffer buf = null;
        try {
            buf = CallbackHost.getInstance().obtainBuffer();
            buf.put(data, 0, 12);
            buf.flip();
            Packet packet = new Packet(0);
            packet.parseHeader(buf);

            int length = packet.length;
            if (length > 0) {
                if (length <= DEFAULT_PACKET_BUFFER_SIZE) {
                    buf.clear();
                    buf.put(data, 12, length);
                    buf.flip();
                    packet.readFrom(buf);
                } else {
                    Log.w(tag, "# Data is too large: " + length);
                    ByteBuffer largeBuf = ByteBuffer.allocate(length);
                    largeBuf.put(data, 12, length);
                    largeBuf.flip();
                    packet.readFrom(largeBuf);
                }
            }
            return packet;
        } finally {
            CallbackHost.getInstance().releaseBuffer(buf);
        }
    }

    // -----------------------------------------------------------------------
    //  NIO-based packet read/write utilities
    // -----------------------------------------------------------------------

    /** Payloads larger than this are read into a newly allocated buffer. */
    private static final int DEFAULT_PACKET_BUFFER_SIZE = 1024; // 1 KB

    /**
     * Read a Packet from a SocketChannel using the pooled ByteBuffer.
     *
     * @param tag  log tag (used for warnings)
     * @param sc   the socket channel to read from
     * @return parsed Packet
     * @throws IOException on read error or EOF
     */
    public static Packet readPacket(String tag, SocketChannel sc) throws IOException {
        ByteBuffer buf = null;
        try {
            buf = CallbackHost.getInstance().obtainBuffer();
            int len = 0;
            // read header
            buf.limit(12);
            while (len < 12) {
                len += sc.read(buf);
                if (len < 0) throw new EOFException("Header length less than zero.");
            }
            buf.flip();

            Packet packet = new Packet(0);
            packet.parseHeader(buf);

            // Read data according to the length field
            len = packet.length;
            if (len > 0) {
                if (len <= DEFAULT_PACKET_BUFFER_SIZE) {
                    // Use pooled buffer directly
                    buf.clear();
                    buf.limit(len);
                    int totalRead = 0;
                    while (totalRead < len) {
                        totalRead += sc.read(buf);
                        if (totalRead < 0) throw new EOFException("Read data length of less than zero.");
                    }
                    buf.flip();
                    packet.readFrom(buf);
                } else {
                    // Data larger than pooled buffer — fall back to allocation
                    Log.w(tag, "# Data is too large: " + len);
                    ByteBuffer dataBuf = ByteBuffer.allocate(len);
                    int totalRead = 0;
                    while (totalRead < len) {
                        totalRead += sc.read(dataBuf);
                        if (totalRead < 0) throw new EOFException("Read data length of less than zero.");
                    }
                    dataBuf.flip();
                    packet.readFrom(dataBuf);
                }
            }
            return packet;
        } finally {
            CallbackHost.getInstance().releaseBuffer(buf);
        }
    }

    /**
     * Read a Packet from a SocketChannel using ProxyHelper's pooled
     * ByteBuffer (same strategy as {@link #readPacket}).
     *
     * @param sc  the socket channel to read from
     * @return parsed Packet
     * @throws IOException on read error or EOF
     */
    public static Packet readMessage(SocketChannel sc) throws IOException {
        ByteBuffer buf = null;
        try {
            // Uses ProxyHelper's buffer pool
            buf = ProxyHelper.getInstance().obtainByteBuffer();
            int len = 0;

            // Read header
            buf.limit(12);
            while (len < 12) {
                len += sc.read(buf);
                if (len < 0) throw new EOFException("Header length less than zero.");
            }
            buf.flip();

            Packet packet = new Packet(0);
            // Next sequence number, wrapping back to 0 after 32767
            short next = Packet.nextSequence;
            if (next >= 32767) {
                Packet.nextSequence = 0;
            } else {
                Packet.nextSequence = (short) (next + 1);
            }
            packet.reserved = Packet.nextSequence;
            packet.parseHeader(buf);

            len = packet.length;
            if (len > 0) {
                if (len <= DEFAULT_PACKET_BUFFER_SIZE) {
                    // Use pooled buffer directly
                    buf.clear();
                    buf.limit(len);
                    int totalRead = 0;
                    while (totalRead < len) {
                        totalRead += sc.read(buf);
                        if (totalRead < 0) throw new EOFException("Read data length of less than zero.");
                    }
                    buf.flip();
                    packet.readFrom(buf);
                } else {
                    Logger.warn("# Data is too large: " + len);
                    ByteBuffer dataBuf = ByteBuffer.allocate(len);
                    int totalRead = 0;
                    while (totalRead < len) {
                        totalRead += sc.read(dataBuf);
                        if (totalRead < 0) throw new EOFException("Read data length of less than zero.");
                    }
                    dataBuf.flip();
                    packet.readFrom(dataBuf);
                }
            }
            return packet;
        } finally {
            ProxyHelper.getInstance().releaseByteBuffer(buf);
        }
    }

    /**
     * Write a ByteBuffer to a SocketChannel with selector-based timeout.
     * Handles partial writes by registering OP_WRITE and waiting with
     * a timeout.
     *
     * @param sc  the socket channel to write to
     * @param buf the buffer containing data to write
     * @throws IOException on write error, EOF, or timeout
     */
    public static void writeFully(SocketChannel sc, ByteBuffer buf) throws IOException {
        Selector selector = null;
        SelectionKey key = null;
        try {
            int count = 0;
            while (buf.hasRemaining()) {
                int i = sc.write(buf);
                if (i >= 0) {
                    if (i == 0) {
                        if (selector == null) selector = Selector.open();
                        key = sc.register(selector, SelectionKey.OP_WRITE);
                        if (selector.select(3000) == 0) {
                            count++;
                            if (count > 2) throw new IOException("Client disconnected");
                        }
                    } else {
                        count = 0;
                    }
                } else {
                    throw new EOFException();
                }
            }
        } finally {
            if (key != null) key.cancel();
            if (selector != null) {
                selector.selectNow();
                selector.close();
            }
        }
    }

    /**
     * Write a Packet to a SocketChannel, handling partial writes via
     * {@link #writeFully}.
     *
     * @param sc the socket channel to write to
     * @param p  the packet to write
     * @throws IOException on write error
     */
    public static void writePacket(SocketChannel sc, Packet p) throws IOException {
        ByteBuffer buf = null;
        try {
            buf = p.encodeToBuffer();
            writeFully(sc, buf);
        } finally {
            if (buf != null) {
                Packet.releaseBuffer(buf);
            }
        }
    }

    // -----------------------------------------------------------------------
    //  Lenient string format
    // -----------------------------------------------------------------------

    /**
     * Substitutes each %s in the template with the string form of the next
     * argument, in the manner of Guava's Strings#lenientFormat.
     */
    public static String formatMessage(String template, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            String argString;
            if (arg == null) {
                argString = "null";
            } else {
                try {
                    argString = arg.toString();
                } catch (Exception e) {
                    String objectToString =
                            Strings.concat(
                                    arg.getClass().getName(),
                                    "@",
                                    Integer.toHexString(System.identityHashCode(arg)));

                    // Default toString() behavior - see Object.toString()
                    String nullToEmptyObjectToString = objectToString;
                    java.util.logging.Logger.getLogger("com.google.common.base.Strings")
                            .logp(
                                    Level.WARNING,
                                    "com.google.common.base.Strings",
                                    "lenientToString",
                                    "Exception during lenientFormat for " + nullToEmptyObjectToString,
                                    e);
                    argString =
                            Strings.concatAll(
                                    "<", nullToEmptyObjectToString, " threw ", e.getClass().getName(), ">");
                }
            }
            args[i] = argString;
        }

        // start substituting the arguments into the '%s' placeholders
        StringBuilder builder = new StringBuilder(template.length() + (16 * args.length));
        int templateStart = 0;
        int i = 0;
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        builder.append(template, templateStart, template.length());

        // if we run out of placeholders, append the extra args in square braces
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }

        return builder.toString();
    }
}
