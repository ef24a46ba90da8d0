/*
 * Creates runtime objects on demand from three injected providers, choosing what to build by id.
 * Id 0 builds a TransportRuntime from two new clocks, a backend bundle, an uploader and an
 * initializer. Any other id builds an l0_2 from a context, an event store and a scheduler config.
 * Every get call constructs a new object here.
 */
package app.transport;

import android.content.Context;

import androidx.appcompat.app.l0_2;
import androidx.emoji2.text.w_2;

import app.actions.ActionCode;
import app.backend.BackendBundle;
import app.backend.BackendBundleProvider;
import app.di.ScopedProvider;
import app.inject.Provider;
import app.scheduling.InitializerProvider;
import app.scheduling.SchedulerConfig;
import app.scheduling.Uploader;
import app.scheduling.UploaderProvider;
import app.store.EventStore;
import app.timing.TimeSource;

public final class RuntimeFactory implements ScopedProvider {
  public final ScopedProvider factoryProvider;

    public final Provider contextProvider;
        public final int id;
    public final Provider dependencyProvider;public RuntimeFactory(Provider contextProvider, Provider dependencyProvider, ScopedProvider factoryProvider,
      int id) {
    this.id = id;
    this.contextProvider = contextProvider;
    this.dependencyProvider = dependencyProvider;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public final Object get() {
    switch (id) {
		// The casts require contextProvider, dependencyProvider and factoryProvider to be a
		// BackendBundleProvider, an UploaderProvider and an InitializerProvider; any other type
		// fails with ClassCastException.
		case 0: {
		  TimeSource wallClock = new TimeSource(21);
    ActionCode monotonicClock = new ActionCode(21);
    BackendBundle backendBundle = (BackendBundle) ((BackendBundleProvider) contextProvider).get();
    Uploader uploader = (Uploader) ((UploaderProvider) dependencyProvider).get();
    w_2 initializer = (w_2) ((InitializerProvider) factoryProvider).get();
		      return new TransportRuntime(wallClock, monotonicClock, backendBundle, uploader, initializer);
		}
		// On this path factoryProvider must be a ServiceControl, and the three providers must
		// return a Context, an EventStore and a SchedulerConfig.
		default: {
		      Context context = (Context) contextProvider.get();
      EventStore eventStore = (EventStore) dependencyProvider.get();
      SchedulerConfig schedulerConfig = (SchedulerConfig) ((ServiceControl) factoryProvider).get();
    return new l0_2(context, eventStore, schedulerConfig, 25, false);
		}

	}
  }
}
