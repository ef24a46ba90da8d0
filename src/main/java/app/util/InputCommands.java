package app.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import app.accessibility.AccessibilityUtils;
import app.config.RuntimeConfig;

/**
 * The native path: RCMS packets sent over the UDP socket that USBService binds on
 * RuntimeConfig.videoPort, to the native helper at RuntimeConfig.address:inputPort.
 */
public class InputCommands {

    /**
     * One packet: header (magic, version, reserved from RuntimeConfig, length), command,
     * subReserved, then the chunks (null chunks are skipped) as the payload of length bytes.
     * Returns false when the socket is not bound or the send fails.
     */
    public static boolean sendData(int command, int subReserved, int length, byte[][] chunks) {
        DatagramSocket socket = RuntimeConfig.socket;
        if (socket == null || RuntimeConfig.address == null) {
            Log.e("InputCommands", "native socket not ready, drop command " + command);
            return false;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(20 + length);
            out.write(RuntimeConfig.hexKey);
            out.write(RuntimeConfig.keyOn);
            out.write(RuntimeConfig.keyOff);
            out.write(AccessibilityUtils.intToBytes(8 + length));
            out.write(AccessibilityUtils.intToBytes(command));
            out.write(AccessibilityUtils.intToBytes(subReserved));
            if (chunks != null) {
                for (byte[] chunk : chunks) {
                    if (chunk != null) {
                        out.write(chunk);
                    }
                }
            }
            byte[] data = out.toByteArray();
            socket.send(new DatagramPacket(data, data.length, RuntimeConfig.address, RuntimeConfig.inputPort));
            return true;
        } catch (Exception e) {
            Log.e("InputCommands", "send command " + command + ":", e);
            return false;
        }
    }

    /**
     * A shell command for the native helper: command (133), subCode as subReserved, and a
     * payload of timeout (int), text length (int) and the UTF-8 text.
     */
    public static boolean sendCommand(int command, int subCode, int timeout, String shell) {
        byte[] text;
        try {
            text = shell.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sendData(command, subCode, 8 + text.length,
                new byte[][] { AccessibilityUtils.intToBytes(timeout), AccessibilityUtils.intToBytes(text.length), text });
    }

    /**
     * Input from the PC (command 163): the text (length at 20, UTF-8 text at 24) goes to this
     * app's IME as a package-limited "sigma.ime.text" broadcast.
     */
    public static void handleInput(byte[] packet, android.content.Context context) {
        byte[] lengthBytes = new byte[4];
        System.arraycopy(packet, 20, lengthBytes, 0, 4);
        int length = AccessibilityUtils.bytesToInt(lengthBytes);
        if (length < 0 || length > packet.length - 24) {
            Log.e("InputCommands", "input length " + length + " exceeds the packet");
            return;
        }
        android.content.Intent intent = new android.content.Intent("sigma.ime.text");
        intent.setPackage(context.getPackageName());
        intent.putExtra("ime.key", new String(packet, 24, length, java.nio.charset.StandardCharsets.UTF_8));
        context.sendBroadcast(intent);
    }

    /**
     * The native helper asks for the input model (command 242): it is answered as on connect,
     * {"input_model":n} as 156 (5 when none is stored).
     */
    public static void handleRequest(android.content.Context context) {
        try {
            org.json.JSONObject data = new org.json.JSONObject();
            data.put("input_model", context.getSharedPreferences("ap_preferences", android.content.Context.MODE_PRIVATE).getInt("input_model", 5));
            byte[] body = data.toString().getBytes();
            sendData(156, 0, body.length, new byte[][] { body });
        } catch (org.json.JSONException e) {
            Log.e("InputCommands", "handleRequest:", e);
        }
    }
}
