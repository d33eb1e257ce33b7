package z3;

/** Scheduler: b runs a task on the scheduler's thread and returns a handle that cancels it. */
public abstract class j_2 {
    public abstract c4.b_2 b(Runnable run);
}
