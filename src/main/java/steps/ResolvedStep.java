package steps;

import work.WorkQueue;

/** A dispatcher that runs its queued tasks on another one (queue), a limited number at a time. */
public abstract class ResolvedStep {
    public WorkQueue queue;

    /** The next queued task, or null when none is left. */
    public abstract Runnable next();
}
