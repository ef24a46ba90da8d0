package app.ui.task;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.helper.widget.Carousel;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.lornevan.totalcontrol.widget.ViewFlow;

import java.util.AbstractCollection;

import app.pager.PagerController;

/**
 * Kept out of the build: the library runnables that were merged into DispatchTask (ViewFlow swipe
 * buffer, pager state, Carousel, ViewPager scroll state, DrawerLayout peek). Nothing in the
 * program starts these kinds, and they name classes that are missing or not served
 * (ViewFlow, PagerController, constraintlayout's Carousel, ViewPager's private setScrollState).
 * kind: 0 ViewFlow, 2 PagerController, 3 Carousel, 4 ViewPager, any other value
 * androidx.drawerlayout.widget.b_2.
 */
public final class LibraryDispatchTask implements Runnable {
    public final Object target;
    public final int kind;

    public LibraryDispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int isLeft;
        switch (this.kind) {
            case 0: {
                ViewFlow state = (ViewFlow) this.target;
                int direction = state.lastScrollDirection;
                SwipeDirection onRight = SwipeDirection.RIGHT;
                SwipeDirection onLeft = SwipeDirection.LEFT;
                int viewCount = state.sideBuffer;
                AbstractCollection swipes = state.directions;
                // A zero direction means no switch happened, so the buffer and visible view stay
                // as they are.
                if (direction != 0) {
                    if (direction > 0) {
                        state.currentAdapterIndex++;
                        state.currentBufferIndex++;
                        swipes.remove(onLeft);
                        swipes.add(onRight);
                        // Once the window has slid past the side buffer, the oldest view is
                        // recycled and the buffer index drops by one so it still points at the
                        // same view. With sideBuffer 2, adapter index 2 to 3 triggers this.
                        if (state.currentAdapterIndex > viewCount) {
                            state.recycleView((View) state.loadedViews.removeFirst());
                            state.currentBufferIndex--;
                        }
                        // Loads the view sideBuffer positions ahead, if the adapter has one.
                        // Example: index 3, buffer 2 gives 5, loaded only when count is at least
                        // 6.
                        int newFlow = state.currentAdapterIndex + viewCount;
                        if (newFlow < state.adapter.getCount()) {
                            state.loadedViews.addLast(state.createView(newFlow, true));
                        }
                    } else {
                        state.currentAdapterIndex--;
                        state.currentBufferIndex--;
                        swipes.add(onLeft);
                        swipes.remove(onRight);
                        // Views after the current one beyond the side buffer are dropped. With
                        // count 10, buffer 2, index 6: 9 - 6 = 3 > 2, so the last view goes.
                        if ((state.adapter.getCount() - 1) - state.currentAdapterIndex > viewCount) {
                            state.recycleView((View) state.loadedViews.removeLast());
                        }
                        int newFlow = state.currentAdapterIndex - viewCount;
                        // Prepending shifts every buffered view one place right, so the buffer
                        // index must grow by one to stay on the current view.
                        if (newFlow > -1) {
                            state.loadedViews.addFirst(state.createView(newFlow, false));
                            state.currentBufferIndex++;
                        }
                    }
                    state.requestLayout();
                    // Runs after the buffer edits, because currentBufferIndex is only correct once
                    // the list is final.
                    state.setVisibleView(state.currentBufferIndex, true);
                    state.onViewSwitched();
                }
                return;
            }
            case 2:
                ((PagerController) this.target).setState(0);
                return;
            case 3:
                Carousel widget = (Carousel) this.target;
                widget.w.setProgress(0.0f);
                int targetIndex = widget.v;
                throw null;
            case 4:
                ((ViewPager) this.target).setScrollState(0);
                return;
            default:
                androidx.drawerlayout.widget.b_2 drawerDrag = (androidx.drawerlayout.widget.b_2) this.target;
                int peekTargetX;
                View drawerView;
                int peekMargin = drawerDrag.e.o;
                // Side 3 is the left drawer and 5 the right, as isLeft below shows.
                if (drawerDrag.d == 3) {
                    isLeft = 1;
                } else {
                    isLeft = 0;
                }
                if (isLeft != 0) {
                    drawerView = drawerDrag.g.d(3);
                    // Left side: the drawer's left edge goes to peekMargin minus its width. With
                    // margin 20 and width 300 that is -280, so 20 px show. Right side: parent
                    // width minus margin, e.g. 1080 - 20 = 1060.
                    peekTargetX = peekMargin + (drawerView != null ? -drawerView.getWidth() : 0);
                } else {
                    drawerView = drawerDrag.g.d(5);
                    peekTargetX = drawerDrag.g.getWidth() - peekMargin;
                }
                // The drawer moves only if it has not yet reached the peek position from its own
                // side.
                if (drawerView != null && (((isLeft != 0 && drawerView.getLeft() < peekTargetX) || (isLeft == 0 && drawerView.getLeft() > peekTargetX)) && drawerDrag.g.f(drawerView) == 0)) {
                    DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
                    drawerDrag.e.u(drawerView, peekTargetX, drawerView.getTop());
                    lp.c = true;
                    drawerDrag.g.invalidate();
                    int otherSide = drawerDrag.d == 3 ? 5 : 3;
                    View otherView = drawerDrag.g.d(otherSide);
                    if (otherView != null) {
                        // The drawer on the opposite side is acted on so the two sides do not
                        // overlap.
                        drawerDrag.g.b(otherView, true);
                    }
                    if (!drawerDrag.g.y) {
                        long now = SystemClock.uptimeMillis();
                        // Action 3 is MotionEvent.ACTION_CANCEL. It is sent to every child so
                        // touch sequences already in progress end. The y flag makes this happen
                        // only once.
                        MotionEvent args = MotionEvent.obtain(now, now, 3, 0.0f, 0.0f, 0);
                        int childCount = drawerDrag.g.getChildCount();
                        for (int index = 0; index < childCount; index++) {
                            drawerDrag.g.getChildAt(index).dispatchTouchEvent(args);
                        }
                        // Obtained events come from a pool and are returned here after the last
                        // dispatch.
                        args.recycle();
                        drawerDrag.g.y = true;
                    }
                    return;
                }
                return;
        }
    }
}
