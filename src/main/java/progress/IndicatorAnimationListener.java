package progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Routes animator callbacks back to the owning delegate. kind 0 acts only on repeat and kind 1
 * only on end. Any other callback just falls through to the adapter.
 */
public final class IndicatorAnimationListener extends AnimatorListenerAdapter {
    public final LinearIndeterminateDelegate owner;
    // 0: listener of the looping animator, 1: listener of the end animator
    public final int kind;

    public IndicatorAnimationListener(LinearIndeterminateDelegate owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 1:
                super.onAnimationEnd(animation);
                LinearIndeterminateDelegate owner = this.owner;
                // The looping animator is cancelled before endCallback runs, and endCallback
                // receives the delegate's drawable.
                owner.c();
                EndCallback callback = owner.endCallback;
                if (callback != null) {
                    IndicatorDrawable drawable = (IndicatorDrawable) owner.h;
                    callback.onAnimationEnd(drawable);
                }
                return;
            default:
                super.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        switch (kind) {
            case 0:
                super.onAnimationRepeat(animation);
                LinearIndeterminateDelegate owner = this.owner;
                // Moves to the next color on each cycle and wraps around. With 3 colors the index
                // runs 0, 1, 2, 0. An empty spec.c makes this modulo throw.
                owner.segmentIndex = (owner.segmentIndex + 1) % owner.spec.c.length;
                owner.drawPending = true;
                return;
            default:
                super.onAnimationRepeat(animation);
        }
    }
}
