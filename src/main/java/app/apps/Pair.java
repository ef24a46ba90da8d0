/*
 * A mutable two-field holder; AppControl uses it to keep an app label together with its
 * PackageInfo.
 */
package app.apps;

public final class Pair<K, V> {
    public K first;
    public V second;

    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> pair = (Pair<?, ?>) o;
        // Equality is null-safe and field by field. Because the fields are public and mutable,
        // changing one after using a Pair as a hash key makes it unfindable.
        return  (first == null ? pair.first == null : first.equals(pair.first)) && (second == null ? pair.second == null : second.equals(pair.second));
    }

    @Override
    public final int hashCode() {
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    public Pair() {}
}
