package layout;

public final class PairHolder {
    public final ValueTriplet first;
    public final ValueTriplet second;

    public PairHolder(ValueTriplet first, ValueTriplet second) {
        this.first = first;
        this.second = second;
    }
}
