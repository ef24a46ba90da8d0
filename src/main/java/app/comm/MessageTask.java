package app.comm;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.USBService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import app.accessibility.AccessibilityUtils;
import app.connect.ViewerConnectFragment;
import app.model.Packet;

import org.json.JSONObject;

/**
 * Runs one small task chosen by type: sending the apk version to the local server,
 * sending an event to the local proxy port, or showing a connect reply in the UI.
 */
public final class MessageTask implements Runnable {
    public final int type;
    public final String payload;

    /**
     * text becomes the payload and mode picks the branch in run(). Only modes 0 and 1 accept a
     * null payload; mode 2 and the default branch call methods on it.
     */
    public MessageTask(String text, int mode) {
        this.type = mode;
        this.payload = text;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 are identical except for the packet command number (105 or 2005). Each
        // opens its own short-lived connection to port 11022 and closes it in finally.
        switch (this.type) {
            case 1: {
                SocketChannel socket = null;
                ByteBuffer buffer = null;
                Packet packet = null;
                try {
                    socket = SocketChannel.open(new InetSocketAddress("127.0.0.1", 11022));
                    // In blocking mode the single write below sends the whole buffer before it
                    // returns.
                    socket.configureBlocking(true);

                    JSONObject data = new JSONObject();
                    // A null payload is sent as the literal string "null", so the key is always
                    // present.
                    data.put("apk_version", payload == null ? "null" : payload);
                    // URL-encoding makes the body plain ASCII, so getBytes() gives the same bytes
                    // whatever the platform charset. For example, {"apk_version":"1.0"} becomes
                    // %7B%22apk_version%22%3A%221.0%22%7D, which is 35 bytes. The body is laid out
                    // as the length prefix, then these bytes, which is the layout
                    // MobileServerConnection.parseJson reads back.
                    byte[] raw = URLEncoder.encode(data.toString(), "UTF-8").getBytes();

                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] lenBuffer = AccessibilityUtils.intToBytes(raw.length);
                    content.write(lenBuffer);
                    content.write(raw);

                    packet = new Packet(content.toByteArray(), 105, 0);
                    buffer = packet.encodeToBuffer();
                    socket.write(buffer);
                    // This delays the close by 20 ms after the write. An interrupt during the
                    // sleep lands in the catch and is only logged.
                    Thread.sleep(20);
                } catch (Exception ex) {
                    // Failures, including no server listening, are logged and dropped. There is no
                    // retry.
                    Log.i("CommunicationWithMobileServer", "send Cmd to remote Server[11022]:", ex);
                } finally {
                    if (buffer != null) {
                        Packet.releaseBuffer(buffer);
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            }
            case 0: {
                SocketChannel socket = null;
                ByteBuffer buffer = null;
                Packet packet = null;
                try {
                    socket = SocketChannel.open(new InetSocketAddress("127.0.0.1", 11022));
                    socket.configureBlocking(true);

                    JSONObject data = new JSONObject();
                    data.put("apk_version", payload == null ? "null" : payload);
                    byte[] raw = URLEncoder.encode(data.toString(), "UTF-8").getBytes();

                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] lenBuffer = AccessibilityUtils.intToBytes(raw.length);
                    content.write(lenBuffer);
                    content.write(raw);

                    packet = new Packet(content.toByteArray(), 2005, 0);
                    buffer = packet.encodeToBuffer();
                    socket.write(buffer);
                    Thread.sleep(20);
                } catch (Exception ex) {
                    Log.i("CommunicationWithMobileServer", "send Cmd to remote Server[11022]:", ex);
                } finally {
                    if (buffer != null) {
                        Packet.releaseBuffer(buffer);
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            }
            case 2: {
                try {
                    // Mode 2 writes the raw payload bytes to port 11005, with no length prefix or
                    // packet header.
                    Socket soc = new Socket("127.0.0.1", 11005);
                    try {
                        OutputStream os = soc.getOutputStream();
                        os.write(payload.getBytes());
                        os.flush();
                    } finally {
                        soc.close();
                    }
                    Log.i("USBService", payload);

                    // notify other threads
                    USBService.connectionLock[0] = 1;
                    // The flag is set before notify(), so a waiter that rechecks it sees 1 after
                    // waking. notify() wakes one waiter only. Both steps happen only after the
                    // send succeeded.
                    synchronized (USBService.connectionLock) {
                        USBService.connectionLock.notify();
                    }

                    Log.i("USBService", "send event: " + payload);
                } catch (IOException e) {
                    Log.e("USBService", "sendEvent:", e);
                }
                break;
            }
            default: {
                // This branch covers every other mode. It changes views and shows toasts, so it
                // must run on the main thread, and the static ViewerConnectFragment fields must
                // already be set. Any unmatched payload does nothing.
                if (payload.equals("password null")) {
                    ViewerConnectFragment.warningText.setVisibility(View.GONE);
                    ViewerConnectFragment.passwordWarningText.setVisibility(View.GONE);
                    ViewerConnectFragment.passwordEmptyText.setVisibility(View.VISIBLE);
                } else if (payload.equals("password error")) {
                    ViewerConnectFragment.warningText.setVisibility(View.GONE);
                    ViewerConnectFragment.passwordEmptyText.setVisibility(View.GONE);
                    ViewerConnectFragment.passwordWarningText.setVisibility(View.VISIBLE);
                } else if (payload.equals("connect rejected")) {
                    Toast.makeText(ViewerConnectFragment.appContext,
                            R.string.connecting_reply_reject_tips, Toast.LENGTH_LONG).show();
                } else if (payload.equals("connect disabled")) {
                    Toast.makeText(ViewerConnectFragment.appContext,
                            R.string.connecting_reply_disable_tips, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
