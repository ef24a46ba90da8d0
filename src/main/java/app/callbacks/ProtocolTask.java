package app.callbacks;

/**
 * A ProtocolHandler step run on the executor. Kind 1, after a connection succeeds, starts the
 * session from clean flags.
 */
public final class ProtocolTask implements Runnable {
    public final ProtocolHandler handler;
    public final int kind;

    public ProtocolTask(ProtocolHandler handler, int kind) {
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            handler.refreshState();
        }
    }
}
