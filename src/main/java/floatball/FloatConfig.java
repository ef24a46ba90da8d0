package floatball;

import android.graphics.drawable.Drawable;

/** Settings of the floating ball: its size in px, its two icons and whether it starts expanded. */
public final class FloatConfig {
	public int size;
	public Drawable expandIcon;
	public Drawable shrinkIcon;
	public boolean startExpanded;
}
