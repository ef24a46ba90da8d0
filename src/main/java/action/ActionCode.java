package action;

/**
 * A small merged holder; the kind number says which role an instance plays. Kind 24 is the
 * bootstrap clients' snapshot monitor (waiters are woken with notifyAll).
 */
public class ActionCode {
    public final int kind;

    public ActionCode(int kind) {
        this.kind = kind;
    }
}
