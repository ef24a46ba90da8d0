package reveal;

import android.util.Property;

public final class CircularRevealProperty extends Property {
    public static final CircularRevealProperty CIRCULAR_REVEAL = new CircularRevealProperty(RevealInfo.class, "circularReveal");

    @Override
    public final Object get(Object object) {
        return ((CircularRevealWidget) object).getRevealInfo();
    }

    @Override
    public final void set(Object object, Object value) {
        ((CircularRevealWidget) object).setRevealInfo((RevealInfo) value);
    }

    public CircularRevealProperty(Class type, String name) {
        super(type, name);
    }
}
