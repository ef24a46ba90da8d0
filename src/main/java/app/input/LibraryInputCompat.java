package app.input;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.emoji2.text.w_2;

import app.util.LogHelper;

import com.lornevan.totalcontrol.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.WeakHashMap;

import p0.j_2;
import p0.n0_2;
import p0.o0_2;

/**
 * Kept out of the build: the AndroidX key-dispatch compat code and the emoji callback that were
 * merged into InputCompat, moved out unchanged. Nothing in the program calls them, and they name
 * AndroidX internals (p0.j_2, n0_2, o0_2, emoji2's w_2) that are not on the class path under
 * these names.
 */
public abstract class LibraryInputCompat extends InputCompat {

    public abstract void onCompatReady(w_2 compat);

    // ========== key dispatch ==========

    /**
     * Looks up the view registered for an unhandled key event below SDK 28.
     *
     * @param decorView    the view whose tag holds the unhandled-key state
     * @param e            the key event
     * @return true if a registered view was found for the key
     */
    public static boolean dispatchUnhandledKey(View decorView, KeyEvent e) {
        WeakHashMap viewState = o0_2.a;
        // SDK V28 (Android 9) and later are not handled here
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList managers = n0_2.d;
            n0_2 fm = (n0_2) decorView.getTag(R.id.tag_unhandled_key_event_manager);
            Reference initialFocus = null;
            if (fm == null) {
                fm = new n0_2();
                fm.a = null;
                fm.b = null;
                fm.c = null;
                decorView.setTag(R.id.tag_unhandled_key_event_manager, fm);
            }
            Reference lastEvent = fm.c;
            if (lastEvent == null || lastEvent.get() != e) {
                // need to process it
                fm.c = new WeakReference<>(e);
                if (fm.b == null) {
                    fm.b = new SparseArray<>();
                }
                SparseArray sparseArrayCompat = fm.b;
                if (e.getAction() == KeyEvent.ACTION_UP) {
                    // on key up the entry is removed from the map
                    int idx = sparseArrayCompat.indexOfKey(e.getKeyCode());
                    if (idx >= 0) {
                        initialFocus = (WeakReference) sparseArrayCompat.valueAt(idx);
                        sparseArrayCompat.removeAt(idx);
                    }
                }
                if (initialFocus == null) {
                    initialFocus = (WeakReference) sparseArrayCompat.get(e.getKeyCode());
                }
                if (initialFocus != null) {
                    View v = (View) initialFocus.get();
                    if (v != null && v.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) v.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                throw LogHelper.elementError(last, listeners);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatch the key event and handle it for compat input.
     */
    public static boolean dispatchKeyEvent(j_2 handler, View decorView, Window.Callback cb, KeyEvent event) {
        if (handler == null) return false;
        // SDK V28(Android 9) is OK.
        if (Build.VERSION.SDK_INT >= 28) {
            return handler.b(event);
        }

        if (cb instanceof Activity) {
            Activity activity = (Activity) cb;
            activity.onUserInteraction();
            Window w = activity.getWindow();
            if (w.hasFeature(Window.FEATURE_ACTION_BAR)) {
                ActionBar actionBar = activity.getActionBar();
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && actionBar != null) {
                    // Lazy init. actionBar.onMenuKeyEvent proxy
                    if (!menuKeyLookupDone) {
                        try {
                            InputCompat.onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                        } catch (NoSuchMethodException e) {
                            // not available
                        }
                        menuKeyLookupDone = true;
                    }

                    boolean handled = false;
                    if (InputCompat.onMenuKeyEventMethod != null) {
                        try {
                            Object result = InputCompat.onMenuKeyEventMethod.invoke(actionBar, event);
                            if (result != null) handled = (Boolean) result;
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            // ignore
                        }
                    }
                    if (handled) return true;
                }
            }
            if (w.superDispatchKeyEvent(event)) return true;
            View decor = w.getDecorView();
            if (o0_2.c(decor, event)) return true;
            KeyEvent.DispatcherState dispatcher = decor != null ? decor.getKeyDispatcherState() : null;
            return event.dispatch(activity, dispatcher, activity);
        }

        if (cb instanceof Dialog) {
            Dialog dialog = (Dialog) cb;
            // Lazy init. the mOnKeyListener
            if (!onKeyListenerLookupDone) {
                try {
                    InputCompat.onKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                    InputCompat.onKeyListenerField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    // ignore
                }
                onKeyListenerLookupDone = true;
            }

            DialogInterface.OnKeyListener keyListener = null;
            if (InputCompat.onKeyListenerField != null) {
                try {
                    keyListener = (DialogInterface.OnKeyListener) InputCompat.onKeyListenerField.get(dialog);
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }
            if (keyListener != null && keyListener.onKey(dialog, event.getKeyCode(), event)) {
                return true;
            }
            Window w = dialog.getWindow();
            if (w.superDispatchKeyEvent(event)) return true;
            View decor = w.getDecorView();
            if (o0_2.c(decor, event)) return true;
            KeyEvent.DispatcherState dispatcher = decor != null ? decor.getKeyDispatcherState() : null;
            return event.dispatch(dialog, dispatcher, dialog);
        }

        // Fallback to Unhandled...
        return (decorView != null && o0_2.c(decorView, event)) ||
                handler.b(event);
    }
}
