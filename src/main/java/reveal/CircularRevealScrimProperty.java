package reveal;

import android.util.Property;

public final class CircularRevealScrimProperty extends Property {
    public static final CircularRevealScrimProperty SCRIM_COLOR = new CircularRevealScrimProperty(Integer.class, "circularRevealScrimColor");

    @Override
    public final Object get(Object object) {
        return ((CircularRevealWidget) object).getCircularRevealScrimColor();
    }

    @Override
    public final void set(Object object, Object value) {
        ((CircularRevealWidget) object).setCircularRevealScrimColor((Integer) value);
    }

    public CircularRevealScrimProperty(Class type, String name) {
        super(type, name);
    }
}
