package layout;

public final class ValueTriplet {
    public int index;
    public float ratio;
    public int size;
}
