package app.config;

import app.accessibility.AccessibilityUtils;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Process-wide settings kept in static fields, shared by every caller; only the key arrays and the
 * debug flag get values here.
 */
public abstract class RuntimeConfig {

    public static String baseDir;
    public static String confPath;

    public static InetAddress address;
    public static int controlPort;
    public static int dataPort;
    public static int videoPort;
    public static int inputPort;
    public static int eventPort;
    public static DatagramSocket socket;

    // "RCMS"
    public static final byte[] hexKey = new byte[] {
            (byte) 0x52, (byte) 0x43, (byte) 0x4D, (byte) 0x53 };
    /**
     * Two-byte encodings of the shorts 1 and 0, produced by AccessibilityUtils.shortToBytes.
     */
    public static final byte[] keyOn = AccessibilityUtils.shortToBytes((short) 1);
    public static byte[] keyOff = AccessibilityUtils.shortToBytes((short) 0);

    public static boolean debugEnabled = false;
}
