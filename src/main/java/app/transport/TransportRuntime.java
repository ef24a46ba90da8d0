/*
 * Holds the process-wide transport runtime. initialize builds a component once from a Context, and
 * getInstance asks that component for the runtime. Each runtime keeps two clocks, a backend bundle
 * and an uploader, and newTransportContext wraps a CctDestination into a context together with its
 * allowed encodings.
 */
package app.transport;

import android.content.Context;

import androidx.appcompat.app.l0_2;
import androidx.emoji2.text.w_2;

import app.backend.BackendBundle;
import app.clock.Clock;
import app.destination.CctDestination;
import app.util.LogHelper;
import app.scheduling.Uploader;

import event.Encoding;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executor;

public final class TransportRuntime {
  public static volatile ConnectCodeFragment instance;
  public final BackendBundle eventStoreConfig;
  public final Clock monotonicClock;
  public final Uploader uploader;
  public final Clock wallClock;

  public TransportRuntime(Clock wallClock, Clock monotonicClock, BackendBundle eventStoreConfig,
                          Uploader uploader, w_2 initializer) {
    this.wallClock = wallClock;
    this.monotonicClock = monotonicClock;
    this.eventStoreConfig = eventStoreConfig;
    // The constructor immediately queues a task on the initializer's executor, so creating a
    // runtime starts that work.
    this.uploader = uploader;
    ((Executor) initializer.h).execute(new androidx.activity.d_2(initializer, 12));
  }

  public static TransportRuntime getInstance() {
    // The volatile field is read once, so the null check and the later use see the same component;
    // calling this before initialize throws IllegalStateException.
    ConnectCodeFragment e = instance;
    if (e == null) {
      throw new IllegalStateException("Not initialized!");
    }
    return (TransportRuntime) e.runtimeProvider.get();
  }

  public static void initialize(Context context) {
    // Double-checked locking: the volatile field lets calls after the first skip the lock, and the
    // second check under the lock stops two threads from each building a component.
    if (instance == null) {
      synchronized (TransportRuntime.class) {
        if (instance == null) {
          androidx.emoji2.text.o_2 o_ = new androidx.emoji2.text.o_2();
          // A null context fails here with NullPointerException before anything is stored.
          context.getClass();
          o_.i = context;
          instance = o_.e();
        }
      }
    }
  }

  public l0_2 newTransportContext(DecodeResultListener decodeResult) {
    Set set =
        decodeResult != null
            ? Collections.unmodifiableSet(CctDestination.supportedEncodings)
            : Collections.singleton(new Encoding("proto"));
    l0_2 builder = ClipboardListener.newBuilder();
    decodeResult.getClass();
    builder.i = "cct";
    // Any argument that is not a CctDestination fails at this cast with ClassCastException.
    CctDestination destination = (CctDestination) decodeResult;
    String a1 = destination.firstPart;
    String b = destination.secondPart;
    // The extras are "1$", the first part, a backslash and the second part (empty when null),
    // encoded as UTF-8; for example, "a" and "b" give 1$a\b. When both parts are null, the extras
    // stay null.
    builder.j =
        (b == null && a1 == null)
            ? null
            : LogHelper.concat(
                        "1$",
                        a1,
                        "\\",
                        b == null ? "" : b)
                .getBytes(Charset.forName("UTF-8"));
    ClipboardListener transportContext = builder.t();
    return new l0_2(set, transportContext, this, 15, false);
  }
}
