/*
 * Builds a BackendBundle on demand from five injected sources, one per bundle field. get() keeps
 * no bundle of its own: each call asks every source for a value again and wraps the results in a
 * new instance.
 */
package app.backend;

import androidx.appcompat.app.l0_2;

import java.util.concurrent.Executor;

import app.transport.RuntimeFactory;

import app.di.ScopedProvider;

import providers.Provider;

import query.BgQueryManager;
import safety.Guard;
import persistence.Store;

public final class BackendBundleProvider implements ScopedProvider {
    public final Provider backendProvider;
    public final RuntimeFactory guardProvider;
    public final Provider eventStoreProvider;

    public final Provider executorProvider;

    public final Provider storeProvider;

    public BackendBundleProvider(Provider executorProvider, Provider backendProvider, RuntimeFactory guardProvider, Provider storeProvider, Provider eventStoreProvider) {
        this.executorProvider = executorProvider;
        this.backendProvider = backendProvider;
        this.guardProvider = guardProvider;
        this.storeProvider = storeProvider;
        this.eventStoreProvider = eventStoreProvider;
    }

    @Override
    public final Object get() {
        // Values are routed by cast type, not by field name: backendProvider supplies the
        // BgQueryManager, guardProvider the l0_2, storeProvider the Guard and eventStoreProvider
        // the Store. A source that yields a different type fails here with ClassCastException.
        Executor executor = (Executor) this.executorProvider.get();
        BgQueryManager eventStore = (BgQueryManager) this.backendProvider.get();
        l0_2 safeGuard = (l0_2) this.guardProvider.get();
        Guard uninstallGuard = (Guard) this.storeProvider.get();
        Store store = (Store) this.eventStoreProvider.get();
        return new BackendBundle(executor, eventStore, safeGuard, uninstallGuard, store);
    }
}
