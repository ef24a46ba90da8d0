package app.viewer.input;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.lornevan.totalcontrol.viewer.activity.RenderSurfaceActivity;

/**
 * Groups a drawable with its activity and position; imageView stays null until assigned after
 * construction.
 */
public final class DrawableSlot {

    public final int position;
    public final RenderSurfaceActivity activity;
    public final Drawable drawable;
    public ImageView imageView;

    public DrawableSlot(RenderSurfaceActivity activity, Drawable drawable, int position) {
        this.position = position;
        this.activity = activity;
        this.drawable = drawable;
    }
}
