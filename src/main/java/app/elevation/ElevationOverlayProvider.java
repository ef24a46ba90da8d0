/*
 * Tints a surface color to show elevation when the theme enables the overlay. The constructor
 * resolves the enabled flag, the overlay, accent and surface colors, and the display density once.
 * compositeOverlayIfNeeded then changes only colors whose opaque form equals the surface color and
 * returns every other color unchanged.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.d_2;
import com.lornevan.totalcontrol.R;

import scroll.UiHelper;

public final class ElevationOverlayProvider {
    public static final int roundedElevation;
    public final int accentColor;
    public final float density;
    public final boolean enabled;
    public final int overlayColor;
    public final int surfaceColor;

    public ElevationOverlayProvider(Context context) {
        boolean enabled = d_2.p(context, R.attr.elevationOverlayEnabled, false);
        int overlayColor = UiHelper.resolveColor(context, R.attr.elevationOverlayColor, 0);
        int accentColor = UiHelper.resolveColor(context, R.attr.elevationOverlayAccentColor, 0);
        int surfaceColor = UiHelper.resolveColor(context, R.attr.colorSurface, 0);
        float density = context.getResources().getDisplayMetrics().density;
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }

    public final int compositeOverlayIfNeeded(float elevation, int backgroundColor) {
        // Alpha is forced to 255 for the comparison, so a translucent version of the surface color
        // still matches.
        if (this.enabled && ColorUtils.setAlphaComponent(backgroundColor, 255) == this.surfaceColor) {
            float min;
            if (this.density <= 0.0F || elevation <= 0.0F) {
                min = 0.0F;
            } else {
                // The blend fraction grows with the log of elevation over density and is capped at
                // 1. For example, elevation 8 at density 2 gives ln(1 + 4) ≈ 1.609, so the
                // fraction is (1.609 × 4.5 + 2) / 100 ≈ 0.092.
                min = Math.min(
                        (((float) Math.log1p((double) (elevation / this.density))) * 4.5F + 2.0F)
                                / 100.0F,
                        1.0F);
            }
            int alpha = Color.alpha(backgroundColor);
            int blendARGB = UiHelper.blendColors(ColorUtils.setAlphaComponent(backgroundColor, 255),
                    min, this.overlayColor);
            // The accent layer is added only when some overlay applies and an accent color is set,
            // using the fixed alpha roundedElevation, which is 5 of 255.
            if (min > 0.0F && this.accentColor != 0) {
                blendARGB = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(this.accentColor, roundedElevation),
                        blendARGB);
            }
            // Blending works on the opaque color, so the caller's original alpha is restored at
            // the end.
            return ColorUtils.setAlphaComponent(blendARGB, alpha);
        }
        return backgroundColor;
    }

    static {
        roundedElevation = (int) Math.round(5.1000000000000005);
    }
}
