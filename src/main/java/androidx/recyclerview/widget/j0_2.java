package androidx.recyclerview.widget;

/** Size of the floating menu panel: b the width and c the height, in px. */
public final class j0_2 {
	public final int a;
	public int b;
	public int c;

	public j0_2(int kind) {
		a = kind;
	}
}
