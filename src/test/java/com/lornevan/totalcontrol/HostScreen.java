package com.lornevan.totalcontrol;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.UiAutomation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUiAutomation;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android's accessibility framework, which Robolectric does not have. While the
 * main looper turns, the windows on screen (WindowManagerGlobal's roots: the resumed activities,
 * their dialogs and popups) are node trees built from the real views, given to the connected
 * accessibility service (its shadow's windows and active root) and to the instrumentation's
 * UiAutomation ({@link Automation}); a node action runs on its view on the main thread; a change of
 * the windows or of their content is sent as an accessibility event. View ids are reported as the
 * service's config asks (flagReportViewIds); UiAutomation always asks for them.
 */
public final class HostScreen {
    static final long POLL_MS = 100;
    static AccessibilityService service;
    /** The connected client's config: the service's, or the one UiAutomation registers with. */
    static AccessibilityServiceInfo config = new AccessibilityServiceInfo();
    static final Runnable POLL = new Runnable() {
        @Override
        public void run() {
            refresh();
            new Handler(Looper.getMainLooper()).postDelayed(this, POLL_MS);
        }
    };
    public static volatile List<AccessibilityWindowInfo> windows = Collections.emptyList();
    public static volatile AccessibilityNodeInfo active;
    static final Map<View, Integer> windowIds = new IdentityHashMap<>();
    static String shownWindows = "";
    static String shownContent = "";

    /** Serves the screen to the service (null: to UiAutomation alone) from now on; call on the main thread. */
    public static void serve(AccessibilityService connected) throws Exception {
        service = connected;
        if (connected != null) {
            Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE).setClass(connected, connected.getClass());
            config = new AccessibilityServiceInfo(connected.getPackageManager().resolveService(intent,
                    PackageManager.GET_META_DATA), connected);
        }
        refresh();
        Handler main = new Handler(Looper.getMainLooper());
        main.removeCallbacks(POLL);
        main.postDelayed(POLL, POLL_MS);
    }

    /** Runs the test class on a thread of its own, as the instrumentation runner does (am instrument -e class). */
    public static void instrument(String className) throws Exception {
        Class<?> test = Class.forName(className);
        config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        serve(null);
        Thread runner = new Thread(() -> {
            Result result = new JUnitCore().run(test);
            System.out.println("[instrument] " + className + ": " + result.getRunCount() + " run, " + result.getFailureCount() + " failed");
            result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        }, "Instr: " + className);
        runner.setDaemon(true);
        runner.start();
    }

    /** Rebuilds the trees; when the windows or their content changed, publishes them and sends the event. */
    static void refresh() {
        Set<View> resumed = new HashSet<>();
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (!a.isFinishing()) {
                resumed.add(a.getWindow().getDecorView());
            }
        }
        List<AccessibilityWindowInfo> list = new ArrayList<>();
        AccessibilityNodeInfo top = null;
        StringBuilder content = new StringBuilder();
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = WindowManagerGlobal.getInstance().getRootView(names[i]);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow()
                    || params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && !resumed.contains(root)) {
                continue;
            }
            Integer id = windowIds.computeIfAbsent(root, v -> windowIds.size() + 1);
            AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
            AccessibilityNodeInfo node = node(root, content);
            boolean focusable = (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
            shadowOf(window).setRoot(node);
            shadowOf(window).setId(id);
            shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
            shadowOf(window).setLayer(i);
            shadowOf(window).setActive(top == null && focusable);
            shadowOf(window).setFocused(top == null && focusable);
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            shadowOf(window).setBoundsInScreen(bounds);
            shadowOf(node).setAccessibilityWindowInfo(window);
            if (top == null && focusable) {
                top = node;
            }
            list.add(window);
        }
        StringBuilder shown = new StringBuilder();
        for (AccessibilityWindowInfo w : list) {
            shown.append(w.getId()).append(w.isActive() ? "* " : " ");
        }
        boolean windowsChanged = !shown.toString().equals(shownWindows);
        boolean contentChanged = !content.toString().equals(shownContent);
        if (!windowsChanged && !contentChanged) {
            return;
        }
        windows = list;
        active = top;
        if (service != null) {
            shadowOf(service).setWindows(list);
            shadowOf(service).setRootInActiveWindow(top);
        }
        shownWindows = shown.toString();
        shownContent = content.toString();
        send(windowsChanged ? AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED : AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, top);
        if (windowsChanged) {
            send(AccessibilityEvent.TYPE_WINDOWS_CHANGED, top);
        }
    }

    static void send(int type, AccessibilityNodeInfo root) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        if (root != null) {
            event.setPackageName(root.getPackageName());
            event.setClassName(root.getClassName());
        }
        if (service != null) {
            service.onAccessibilityEvent(event);
        }
        UiAutomation.OnAccessibilityEventListener listener = Automation.listener;
        if (listener != null) {
            listener.onAccessibilityEvent(event);
        }
    }

    /** The view's node with the nodes of its shown children; what it shows goes into content. */
    public static AccessibilityNodeInfo node(View view, StringBuilder content) {
        AccessibilityNodeInfo node = view.createAccessibilityNodeInfo();
        if ((config.flags & AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS) != 0 && view.getId() > 0) {
            try {
                node.setViewIdResourceName(view.getResources().getResourceName(view.getId()));
            } catch (Exception e) {
                // an id made in code has no name
            }
        }
        // No window manager here makes the app's windows visible (ViewRootImpl.mAppVisible stays
        // false), so whether the user sees the view is taken from the view alone.
        node.setVisibleToUser(view.isShown() && view.getGlobalVisibleRect(new Rect()));
        shadowOf(node).setOnPerformActionListener((action, args) -> onMain(() -> view.performAccessibilityAction(action, args)));
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        content.append(node.getClassName()).append(bounds).append(node.getText()).append(node.getContentDescription())
                .append(node.isChecked()).append(node.isSelected()).append(node.isEnabled()).append('{');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    shadowOf(node).addChild(node(group.getChildAt(i), content));
                }
            }
        }
        content.append('}');
        node.setSealed(true); // as the system hands nodes out
        return node;
    }

    /** Runs the action on the main thread and waits for its result. */
    static boolean onMain(Callable<Boolean> action) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return action.call();
            }
            FutureTask<Boolean> task = new FutureTask<>(action);
            new Handler(Looper.getMainLooper()).post(task);
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
    }

    /** The instrumentation's UiAutomation sees the same screen (Start's config names this shadow). */
    @Implements(UiAutomation.class)
    public static class Automation extends ShadowUiAutomation {
        static volatile UiAutomation.OnAccessibilityEventListener listener;

        @Implementation
        @Override
        protected AccessibilityNodeInfo getRootInActiveWindow() {
            return active;
        }

        @Implementation
        @Override
        protected AccessibilityNodeInfo getRootInActiveWindow(int prefetchingStrategy) {
            return active;
        }

        @Implementation
        protected List<AccessibilityWindowInfo> getWindows() {
            return new ArrayList<>(windows);
        }

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() {
            return config;
        }

        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo info) {
            config = info;
        }

        @Implementation
        protected void setOnAccessibilityEventListener(UiAutomation.OnAccessibilityEventListener l) {
            listener = l;
        }
    }
}
