package work;

import steps.ResolvedStep;

/** The dispatcher underneath a ResolvedStep. */
public interface WorkQueue {
    /** Whether other work waits, so a long-running worker should give way. */
    boolean hasPending();

    void submit(ResolvedStep step, Runnable task);
}
