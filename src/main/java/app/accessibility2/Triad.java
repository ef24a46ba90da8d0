/*
 * Holds three ints. Equality compares all three, but hashCode uses only m and r, so changing the
 * mutable l leaves the hash the same; for example, (1, 2, 3) hashes to 31 * 2 + 3 = 65.
 */
package app.accessibility2;

public final class Triad {
    public int l;
    public final int m;
    public final int r;
    public Triad(final int l, final int m, final int r) {
        this.l = l;
        this.m = m;
        this.r = r;
    }
    @Override
    public final boolean equals(final Object o) {
        return o instanceof Triad && this.l == ((Triad)o).l && this.m == ((Triad)o).m && this.r == ((Triad)o).r;
    }
    @Override
    public final int hashCode() {
        return 31 * this.m + this.r;
    }
    @Override
    public final String toString() {
        return "l: " + this.l + ", m: " + this.m + ", r: " + this.r;
    }
}
