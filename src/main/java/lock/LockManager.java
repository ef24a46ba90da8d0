package lock;

/**
 * Monitors that threads wait on for a screen or a shell reply to come back (file access, SMS
 * role, accessibility, the empty skip screen); a release wakes every waiter.
 */
public class LockManager {

    public static final byte[] fileLock = {0};
    public static final byte[] smsLock = {0};
    public static final byte[] accessLock = {0};
    public static final byte[] emptySkipLock = {0};

    private static void release(byte[] lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void releaseFileLock() {
        release(fileLock);
    }

    public static void releaseSmsLock() {
        release(smsLock);
    }

    public static void releaseAccessLock() {
        release(accessLock);
    }

    public static void releaseEmptySkipLock() {
        release(emptySkipLock);
    }
}
