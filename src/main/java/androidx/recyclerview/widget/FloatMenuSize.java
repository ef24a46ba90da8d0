package androidx.recyclerview.widget;

/** Size of the floating menu panel: its width and height, in px. */
public final class FloatMenuSize {
	public final int kind;
	public int width;
	public int height;

	public FloatMenuSize(int kind) {
		this.kind = kind;
	}
}
