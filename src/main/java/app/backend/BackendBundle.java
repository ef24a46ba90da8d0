/*
 * Groups an executor, a guard, a store, a BgQueryManager and an l0_2 value into one immutable
 * holder whose public final fields are set once by the constructor.
 */
package app.backend;

import androidx.appcompat.app.l0_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.transport.TransportRuntime;

import query.BgQueryManager;
import safety.Guard;
import persistence.Store;

public final class BackendBundle implements Dispatcher {
    /**
     * The logger is named after TransportRuntime rather than this class, so its records appear
     * under that name.
     */
    public static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());
    public final l0_2 backend;
    public final Executor executor;
    public final Guard guard;
    public final Store store;
    public final BgQueryManager eventStore;

    public BackendBundle(Executor executor, BgQueryManager eventStore, l0_2 backend, Guard guard, Store store) {
        this.executor = executor;
        this.eventStore = eventStore;
        this.backend = backend;
        this.guard = guard;
        this.store = store;
    }
}
