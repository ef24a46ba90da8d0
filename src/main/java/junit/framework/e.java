package junit.framework;

/**
 * A pair the program hands between threads: i is the handler or record, j the message or holder
 * it goes with (MaApplication.listener: a backup handler and its packet).
 */
public class e {

    public final Object i;
    public final Object j;
    public final int kind;

    public e(Object i, Object j, int kind, boolean flag) {
        this.i = i;
        this.j = j;
        this.kind = kind;
    }

    /** Reflective helper around a target object (DeviceHelper: UiDevice's hidden members). */
    public e(Object target) {
        this(target, null, 0, false);
    }

    /** Invokes the target's declared method; null when it cannot be called. */
    public Object D(String method, Class[] types, Object[] args) {
        try {
            java.lang.reflect.Method m = i.getClass().getDeclaredMethod(method, types == null ? new Class[0] : types);
            m.setAccessible(true);
            return m.invoke(i, args);
        } catch (Exception ex) {
            return null;
        }
    }
}
