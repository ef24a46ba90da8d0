package app.identity;

/**
 * Any two instances are equal and hash alike, since equality depends only on the runtime class.
 */
public final class SingletonMarker {
    @Override
    public final String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return this.getClass().hashCode();
    }
}
