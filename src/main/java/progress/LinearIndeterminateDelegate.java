package progress;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.appcompat.app.a0_2;
import androidx.appcompat.widget.z2_2;

import com.google.android.material.progressindicator.LinearProgressIndicatorSpec;
import com.lornevan.totalcontrol.R;

import java.util.ArrayList;

/**
 * Animates "animationFraction" on this object with a 1800 ms looping animator and a separate
 * animator that carries the fraction to 1 when the indicator finishes.
 */
public final class LinearIndeterminateDelegate extends a0_2 {
  public static final z2_2 animationFractionProperty =
      new z2_2(9, Float.class, "animationFraction");
  public static final int[] lineStartDelays = new int[] {533, 567, 850, 750};
  public static final int[] lineEndDelays = new int[] {1267, 1000, 333, 0};

  public ObjectAnimator indeterminateAnimator;
  public ObjectAnimator endAnimator;
  public float fraction;
  public final LinearProgressIndicatorSpec spec;
  public final Interpolator[] interpolators;
  public boolean drawPending;
  public int segmentIndex = 0;
  public EndCallback endCallback = null;

    public LinearIndeterminateDelegate(Context context, LinearProgressIndicatorSpec spec) {
        super(2);
        this.spec = spec;
        interpolators =
            new Interpolator[] {
                AnimationUtils.loadInterpolator(context, R.anim.linear_indeterminate_line1_head_interpolator),
                AnimationUtils.loadInterpolator(context, R.anim.linear_indeterminate_line1_tail_interpolator),
                AnimationUtils.loadInterpolator(context, R.anim.linear_indeterminate_line2_head_interpolator),
                AnimationUtils.loadInterpolator(context, R.anim.linear_indeterminate_line2_tail_interpolator)
            };
    }

  @Override
  public final void c() {
      if (indeterminateAnimator != null) {
          indeterminateAnimator.cancel();
      }
  }

  @Override
  public final void k() {
    resetIndicatorColor();
  }

  @Override
  public final void n(EndCallback endCallback) {
    this.endCallback = endCallback;
  }

  @Override
  public final void o() {
      // Does nothing before q() has created the animators. It also ignores repeated calls while
      // the end animator is still running.
      if (endAnimator != null && !endAnimator.isRunning()) {
          c();
          // Only animate the endAnimator if the indicator is actually visible.
          if (((IndicatorDrawable) h).isVisible()) {
              endAnimator.setFloatValues(fraction, 1f);
              // Keeps the speed of a full cycle. At fraction 0.25 the run to 1 takes 0.75 * 1800 =
              // 1350 ms.
              endAnimator.setDuration((long) ((1f - fraction) * 1800));
              endAnimator.start();
          }
      }
  }

  @Override
  public final void q() {
      // Both animators are created once, and later calls reuse them.
      if (indeterminateAnimator == null) {
          indeterminateAnimator =
                  ObjectAnimator.ofFloat(this, animationFractionProperty, 0f, 1f);
          indeterminateAnimator.setDuration(1800);
          // A null interpolator makes ValueAnimator use linear timing.
          indeterminateAnimator.setInterpolator(null);
          indeterminateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
          indeterminateAnimator.addListener(new IndicatorAnimationListener(this,0));
      }

      if (endAnimator == null) {
          endAnimator = ObjectAnimator.ofFloat(this, animationFractionProperty, 1f);
          endAnimator.setDuration(1800);
          endAnimator.setInterpolator(null);
          endAnimator.addListener(new IndicatorAnimationListener(this,1));
      }
    // Each start begins on the first color, with segmentIndex back at 0.
    resetIndicatorColor();
    indeterminateAnimator.start();
  }

  @Override
  public final void r() {
    endCallback = null;
  }

  public final void resetIndicatorColor() {
    // The index and every segment color are reset together so they stay consistent.
    segmentIndex = 0;
    ArrayList segments = (ArrayList) i;
    int size = segments.size();
    for (int index = 0; index < size; index++) {
      ((IndicatorSegment) segments.get(index)).color = spec.c[0];
    }
  }
  
}
