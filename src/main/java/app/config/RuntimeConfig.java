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

    /**
     * A device path as the code names it (/data/local/tmp/tc/..., /data/data/<pkg>/...), placed under the
     * folder that the system property "tc.root" gives; without it the path is used as it is.
     */
    public static String path(String devicePath) {
        return System.getProperty("tc.root", "") + devicePath;
    }

    /**
     * A server host or fixed address that the code names; the system property "tc.host" points it at
     * another host (this machine, for runs and tests).
     */
    public static String host(String codeHost) {
        return System.getProperty("tc.host", codeHost);
    }
}
