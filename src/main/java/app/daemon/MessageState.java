package app.daemon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-session table of message states, keyed by message id; USBService clears it when the
 * connection breaks.
 */
public final class MessageState {
    public static final Map<Integer, Integer> statuses = new ConcurrentHashMap<>();
}
