package task;

/** A listener kept in a TaskDispatcher's map. */
public interface ExceptionSetter {
}
