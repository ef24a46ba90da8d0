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

import androidx.emoji2.text.w_2;

import app.callbacks.CallbackHost;
import app.locale.Strings;
import app.model.Packet;
import app.protocol.Message;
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

import p0.j_2;
import p0.n0_2;
import p0.o0_2;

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

    public abstract void onCompatReady(w_2 compat);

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

    // ========== key dispatch ==========

    /**
     * Looks up the view registered for an unhandled key event below SDK 28.
     *
     * @param decorView    the view whose tag holds the unhandled-key state
     * @param e            the key event
     * @return true if a registered view was found for the key
     */
    public static boolean dispatchUnhandledKey(View decorView, KeyEvent e) {
        WeakHashMap viewState = o0_2.a;
        // SDK V28 (Android 9) and later are not handled here
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList managers = n0_2.d;
            n0_2 fm = (n0_2) decorView.getTag(R.id.tag_unhandled_key_event_manager);
            Reference initialFocus = null;
            if (fm == null) {
                fm = new n0_2();
                fm.a = null;
                fm.b = null;
                fm.c = null;
                decorView.setTag(R.id.tag_unhandled_key_event_manager, fm);
            }
            Reference lastEvent = fm.c;
            if (lastEvent == null || lastEvent.get() != e) {
                // need to process it
                fm.c = new WeakReference<>(e);
                if (fm.b == null) {
                    fm.b = new SparseArray<>();
                }
                SparseArray sparseArrayCompat = fm.b;
                if (e.getAction() == KeyEvent.ACTION_UP) {
                    // on key up the entry is removed from the map
                    int idx = sparseArrayCompat.indexOfKey(e.getKeyCode());
                    if (idx >= 0) {
                        initialFocus = (WeakReference) sparseArrayCompat.valueAt(idx);
                        sparseArrayCompat.removeAt(idx);
                    }
                }
                if (initialFocus == null) {
                    initialFocus = (WeakReference) sparseArrayCompat.get(e.getKeyCode());
                }
                if (initialFocus != null) {
                    View v = (View) initialFocus.get();
                    if (v != null && v.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) v.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                throw LogHelper.elementError(last, listeners);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatch the key event and handle it for compat input.
     */
    public static boolean dispatchKeyEvent(j_2 handler, View decorView, Window.Callback cb, KeyEvent event) {
        if (handler == null) return false;
        // SDK V28(Android 9) is OK.
        if (Build.VERSION.SDK_INT >= 28) {
            return handler.b(event);
        }

        if (cb instanceof Activity) {
            Activity activity = (Activity) cb;
            activity.onUserInteraction();
            Window w = activity.getWindow();
            if (w.hasFeature(Window.FEATURE_ACTION_BAR)) {
                ActionBar actionBar = activity.getActionBar();
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && actionBar != null) {
                    // Lazy init. actionBar.onMenuKeyEvent proxy
                    if (!menuKeyLookupDone) {
                        try {
                            InputCompat.onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                        } catch (NoSuchMethodException e) {
                            // not available
                        }
                        menuKeyLookupDone = true;
                    }

                    boolean handled = false;
                    if (InputCompat.onMenuKeyEventMethod != null) {
                        try {
                            Object result = InputCompat.onMenuKeyEventMethod.invoke(actionBar, event);
                            if (result != null) handled = (Boolean) result;
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            // ignore
                        }
                    }
                    if (handled) return true;
                }
            }
            if (w.superDispatchKeyEvent(event)) return true;
            View decor = w.getDecorView();
            if (o0_2.c(decor, event)) return true;
            KeyEvent.DispatcherState dispatcher = decor != null ? decor.getKeyDispatcherState() : null;
            return event.dispatch(activity, dispatcher, activity);
        }

        if (cb instanceof Dialog) {
            Dialog dialog = (Dialog) cb;
            // Lazy init. the mOnKeyListener
            if (!onKeyListenerLookupDone) {
                try {
                    InputCompat.onKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                    InputCompat.onKeyListenerField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    // ignore
                }
                onKeyListenerLookupDone = true;
            }

            DialogInterface.OnKeyListener keyListener = null;
            if (InputCompat.onKeyListenerField != null) {
                try {
                    keyListener = (DialogInterface.OnKeyListener) InputCompat.onKeyListenerField.get(dialog);
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }
            if (keyListener != null && keyListener.onKey(dialog, event.getKeyCode(), event)) {
                return true;
            }
            Window w = dialog.getWindow();
            if (w.superDispatchKeyEvent(event)) return true;
            View decor = w.getDecorView();
            if (o0_2.c(decor, event)) return true;
            KeyEvent.DispatcherState dispatcher = decor != null ? decor.getKeyDispatcherState() : null;
            return event.dispatch(dialog, dispatcher, dialog);
        }

        // Fallback to Unhandled...
        return (decorView != null && o0_2.c(decorView, event)) ||
                handler.b(event);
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
     * Read a Message from a SocketChannel using ProxyHelper's pooled
     * ByteBuffer (same strategy as {@link #readPacket}).
     *
     * @param sc  the socket channel to read from
     * @return parsed Message
     * @throws IOException on read error or EOF
     */
    public static Message readMessage(SocketChannel sc) throws IOException {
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

            Message packet = new Message();
            packet.magic = 1380142419;
            packet.version = 1;
            // Next sequence number, wrapping back to 0 after 32767
            short next = Message.nextSequence;
            if (next >= 32767) {
                Message.nextSequence = 0;
            } else {
                Message.nextSequence = (short) (next + 1);
            }
            packet.sequence = Message.nextSequence;
            packet.parseHeader(buf);

            len = packet.dataLength;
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
                    packet.readBody(buf);
                } else {
                    Logger.warn("# Data is too large: " + len);
                    ByteBuffer dataBuf = ByteBuffer.allocate(len);
                    int totalRead = 0;
                    while (totalRead < len) {
                        totalRead += sc.read(dataBuf);
                        if (totalRead < 0) throw new EOFException("Read data length of less than zero.");
                    }
                    dataBuf.flip();
                    packet.readBody(dataBuf);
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
