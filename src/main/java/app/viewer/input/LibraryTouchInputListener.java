package app.viewer.input;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ListPopupWindow;

/**
 * Kept out of the build: the branch of TouchInputListener for any mode other than 0 to 3, which
 * treats target as a ListPopupWindow (appcompat's touch interceptor), moved out unchanged.
 * Nothing in the program makes a TouchInputListener with such a mode, and the ListPopupWindow
 * members it names (G, C, y) are not public under these names.
 */
public final class LibraryTouchInputListener implements View.OnTouchListener {

    public final int mode;
    public final Object target;

    public LibraryTouchInputListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            default:
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                PopupWindow p;
                // The bounds are checked in view-local coordinates, from 0 inclusive to the
                // popup's width and height exclusive. A press inside the showing popup posts y to
                // C with a 250 ms delay, and a release removes it, so y runs only if the press
                // lasts 250 ms.
                if (action == MotionEvent.ACTION_DOWN && (p = ((ListPopupWindow)target).G) != null && p.isShowing() && x >= 0 && x < p.getWidth() && y >= 0 && y < p.getHeight()) {
                    ((ListPopupWindow)target).C.postDelayed(((ListPopupWindow)target).y, 250L);
                }
                else if (action == MotionEvent.ACTION_UP) {
                    ((ListPopupWindow)target).C.removeCallbacks(((ListPopupWindow)target).y);
                }
                // Never consumes, so other handlers still receive the event.
                return false;

        }
    }
}
