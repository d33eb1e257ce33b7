package app.rx.operators;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Subscribes to the source from a task handed to scheduler.b, not on the calling thread.
 */
public final class UnsubscribeOnObservable<T> extends UpstreamOperator<T, T>
{
    final z3.j_2 scheduler;

    public UnsubscribeOnObservable(z3.h_2<T> source, z3.j_2 scheduler)
    {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    public void B(z3.i_2<? super T> observer){
        UnsubscribeObserver<T> unsubscribeObserver = new UnsubscribeObserver<T>(observer);
        // Downstream gets the observer before the task is scheduled, so it can call e while the
        // subscription is still pending.
        observer.c(unsubscribeObserver);
        unsubscribeObserver.setUpstream(scheduler.b(new UnsubscribeTask(unsubscribeObserver)));
    }

    final class UnsubscribeTask implements Runnable {
        private final UnsubscribeObserver<T> parent;

        UnsubscribeTask(UnsubscribeObserver<T> parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            source.a(this.parent);
        }
    }

    /**
     * Holds two references: the object itself holds what scheduler.b returned, and upstreamRef
     * holds what the source passes to c. Calling e hands both to f4.b_2.a.
     */
    static final class UnsubscribeObserver<T> extends AtomicReference<c4.b_2> implements z3.i_2<T>, c4.b_2
    {
        final z3.i_2<? super T> downstream;
        final AtomicReference<c4.b_2> upstreamRef;

        UnsubscribeObserver(z3.i_2<? super T> downstream)
        {
            this.downstream = downstream;
            this.upstreamRef = new AtomicReference<c4.b_2>();
        }

        @Override
        public void a()
        {
            this.downstream.a();
        }

        void setUpstream(c4.b_2 d){
            f4.b_2.f(this, d);
        }

        @Override
        public void c(c4.b_2 upstream)
        {
            f4.b_2.f(upstreamRef, upstream);
        }

        @Override
        public void d(Throwable e)
        {
            this.downstream.d(e);
        }

        @Override
        public void e() {
            f4.b_2.a(upstreamRef);
            f4.b_2.a(this);
        }

        @Override
        public void g(T t) {
            downstream.g(t);
        }
    }
}
