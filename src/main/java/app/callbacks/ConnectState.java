package app.callbacks;

/**
 * Holds the state value of a connection.
 */
public final class ConnectState {

    /**
     * Used as a monitor by the checker. It is reset to 0 before each query.
     */
    public int state;

    public ConnectState(int state) {
        this.state = state;
    }

    public ConnectState() {}

}
