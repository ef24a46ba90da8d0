package app.audio;

/**
 * The billing-order recovery worker that MaApplication starts in the international build.
 */
public class RecoveryWorkerThread extends Thread {

    public boolean stopped;
    /** byte[1]: the monitor the worker waits on; [0] is set to 0 when a query has finished. */
    public Object sharedState;
    /** The billing client. */
    public Object owner;
    /** The MaApplication. */
    public Object payload;

    public RecoveryWorkerThread() {
        setName("ThreadHandleAbnormalOrder");
    }
}
