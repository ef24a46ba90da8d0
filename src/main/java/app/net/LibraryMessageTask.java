package app.net;

import account.AccountAccessor;
import app.callbacks.CallbackHost;
import app.connect.ConnectionHelper;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.s0_2;

import com.android.billingclient.api.b0_2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.play_billing.w_2;
import com.google.android.gms.internal.play_billing.x_2;
import com.google.android.material.behavior.SwipeDismissBehavior;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;

import client.ApiClient;
import core.ComponentHolder;
import drag.PagerController;
import executor.NamedThreadFactory;
import font.TypefaceCallback;
import recreate.ActivityRecreation;
import recreate.RecreationCallbacks;
import rendering.HardwareState;
import session.Session;
import threading.ThreadChecks;
import util.Helpers;

/**
 * Kept out of the build: the library kinds that were merged into MessageTask, moved out unchanged
 * with the constructors and helper only they used. type: 0 Google API client connection result,
 * 1 SwipeDismissBehavior settling, 3 fragment operation, 4-7 Play Billing client tasks, 8 Glide
 * first frame, 9-11 AppCompat activity recreation, 12 session cleaner, 25 billing broadcast error
 * toast, 26 font callback, 27 billing consumer, 28 Glide executor task. Nothing in the program
 * makes these kinds, and they name classes that are missing or not served.
 */
public final class LibraryMessageTask implements Runnable {
    public final int type;
    public final Object payload;
    public Object target;

    public LibraryMessageTask(Object target, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ConnectionResult connectionResult = (ConnectionResult) target;
                ServiceControl serviceControl = (ServiceControl) payload;
                ApiClient client = (ApiClient) serviceControl.client;
                ClientConnection connection = (ClientConnection) ((ApiManager) serviceControl.manager).clients.get((ServiceKey) serviceControl.key);
                if (connection != null) {
                    if (connectionResult.i == 0) {
                        serviceControl.connected = true;
                        if (client.requiresSignIn()) {
                            if (serviceControl.connected) {
                                AccountAccessor accessor = (AccountAccessor) serviceControl.accessor;
                                if (accessor != null) {
                                    client.getRemoteService(accessor, (Set) serviceControl.scopes);
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            try {
                                client.getRemoteService(null, client.getScopes());
                            } catch (SecurityException e) {
                                Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                                client.disconnect("Failed to get service from broker.");
                                connection.handleFailure(new ConnectionResult(10), null);
                            }
                        }
                        return;
                    }
                    connection.handleFailure(connectionResult, null);
                    return;
                }
                return;
            case 1:
                PagerController dragHelper = ((SwipeDismissBehavior) payload).h;
                if (dragHelper != null && dragHelper.continueSettling()) {
                    ((View) target).postOnAnimation(this);
                }
                return;
            case 3:
                ArrayList operations = (ArrayList) target;
                s0_2 operation = (s0_2) payload;
                if (operations.contains(operation)) {
                    operations.remove(operation);
                    Helpers.applyState(operation.c.L, operation.a);
                    return;
                }
                return;
            case 4:
                com.android.billingclient.api.a_2 broadcastClient = (com.android.billingclient.api.a_2) target;
                com.android.billingclient.api.e billingResult = (com.android.billingclient.api.e) payload;
                if (((com.android.billingclient.api.k_2) broadcastClient.f.c) != null) {
                    ((com.android.billingclient.api.k_2) broadcastClient.f.c).b(billingResult, null);
                    return;
                } else {
                    w_2.h("BillingClient", "No valid listener is set in BroadcastManager");
                    return;
                }
            case 5:
                Future future = (Future) target;
                if (future.isDone() || future.isCancelled()) {
                    return;
                }
                Runnable runnable = (Runnable) payload;
                future.cancel(true);
                w_2.h("BillingClient", "Async task is taking too long, cancel it!");
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 6:
                com.android.billingclient.api.a_2 billingClient = (com.android.billingclient.api.a_2) target;
                ComponentHolder holder = (ComponentHolder) payload;
                com.android.billingclient.api.e result = b0_2.i;
                billingClient.B(24, 7, result);
                holder.onResult(result, new CallbackHost(x_2.l, 11));
                return;
            case 7:
                com.android.billingclient.api.a_2 configClient = (com.android.billingclient.api.a_2) target;
                com.android.billingclient.api.j_2 configListener = (com.android.billingclient.api.j_2) payload;
                com.android.billingclient.api.e configResult = b0_2.i;
                configClient.B(24, 9, configResult);
                configListener.b(configResult, x_2.l);
                return;
            case 8:
                HardwareState hardwareState = HardwareState.getInstance();
                ThreadChecks.assertMainThread();
                hardwareState.firstFrameDrawn.set(true);
                ((com.bumptech.glide.manager.d_2) payload).i.i = true;
                ((com.bumptech.glide.manager.d_2) payload).h.getViewTreeObserver().removeOnDrawListener((com.bumptech.glide.manager.d_2) target);
                ((com.bumptech.glide.manager.d_2) payload).i.h.clear();
                return;
            case 9:
                ((RecreationCallbacks) target).activity = payload;
                return;
            case 10:
                ((Application) target).unregisterActivityLifecycleCallbacks((RecreationCallbacks) payload);
                return;
            case 11:
                Object token = payload;
                Object activityThread = target;
                try {
                    Method method = ActivityRecreation.performStopWithReason;
                    if (method != null) {
                        method.invoke(activityThread, new Object[]{token, Boolean.FALSE, "AppCompat recreation"});
                        return;
                    } else {
                        ActivityRecreation.performStop.invoke(activityThread, new Object[]{token, Boolean.FALSE});
                        return;
                    }
                } catch (RuntimeException e) {
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                    return;
                } catch (Throwable th) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", th);
                    return;
                }
            case 12:
                ((ArrayList) target).clear();
                try {
                    ((ArrayList) target).addAll(Collections.singletonList(((ConnectionHelper) payload).current));
                    long j = 0;
                    synchronized (((ConnectionHelper) payload).lock) {
                        j = (long) (System.nanoTime() - ((ConnectionHelper) payload).interval * 1.5d);
                    }
                    for (Object item : (ArrayList) target) {
                        ConnectionHelper.checkExpired((ConnectionHelper) payload, (Session) item, j);
                    }
                } catch (Exception e) {
                }
                ((ArrayList) target).clear();
                return;
            case 25:
                Toast.makeText((Context) ((com.android.billingclient.api.p_2) payload).i, "Send broadcast: " + ((Exception) target).getLocalizedMessage(), 1).show();
                return;
            case 26:
                CallbackHost callbackHost = (CallbackHost) target;
                Typeface typeface = (Typeface) payload;
                TypefaceCallback callback = (TypefaceCallback) callbackHost.target;
                if (callback != null) {
                    callback.onTypefaceRetrieved(typeface);
                    return;
                }
                return;
            case 27:
                ((com.android.billingclient.api.s_2) target).accept(payload);
                return;
            case 28:
                runTask();
                return;
        }
    }

    public LibraryMessageTask(ConnectionHelper connectionHelper) {
        this.type = 12;
        this.payload = connectionHelper;
        this.target = new ArrayList();
    }

    public LibraryMessageTask(SwipeDismissBehavior swipeDismissBehavior, View view, boolean z) {
        this.type = 1;
        this.payload = swipeDismissBehavior;
        this.target = view;
    }

    private final void runTask() {
        NamedThreadFactory factory = (NamedThreadFactory) this.payload;
        if (factory.daemon) {
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build();
            StrictMode.setThreadPolicy(threadPolicy);
        }
        try {
            ((Runnable) this.target).run();
        } catch (Throwable th) {
            if (Log.isLoggable("GlideExecutor", 6)) {
                Log.e("GlideExecutor", "Request threw uncaught throwable", th);
            }
        }
    }
}
