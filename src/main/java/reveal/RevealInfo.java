package reveal;

/** Centre and radius of a circular reveal. */
public final class RevealInfo {
    public float centerX;
    public float centerY;
    public float radius;
}
