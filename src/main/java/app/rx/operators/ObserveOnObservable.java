package app.rx.operators;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Delivers the source's values, then its completion or error, in order from tasks run on the
 * scheduler.
 */
public final class ObserveOnObservable<T> extends UpstreamOperator<T, T> {
    final z3.j_2 scheduler;

    public ObserveOnObservable(z3.h_2<T> source, z3.j_2 scheduler) {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    public void B(z3.i_2<? super T> observer) {
        source.a(new ObserveOnObserver<T>(observer, scheduler));
    }

    /**
     * The AtomicInteger counts signals not yet drained: only the signal that raises it from 0
     * schedules a drain, and the drain runs until it is back to 0.
     */
    static final class ObserveOnObserver<T> extends AtomicInteger implements z3.i_2<T>, c4.b_2, Runnable {
        final z3.i_2<? super T> downstream;
        final z3.j_2 scheduler;
        final Queue<T> queue = new ConcurrentLinkedQueue<T>();
        final AtomicReference<c4.b_2> upstream = new AtomicReference<c4.b_2>();
        final AtomicReference<c4.b_2> task = new AtomicReference<c4.b_2>();
        volatile boolean done;
        volatile boolean disposed;
        Throwable error;

        ObserveOnObserver(z3.i_2<? super T> downstream, z3.j_2 scheduler) {
            this.downstream = downstream;
            this.scheduler = scheduler;
        }

        @Override
        public void c(c4.b_2 disposable) {
            if (f4.b_2.f(upstream, disposable)) {
                downstream.c(this);
            }
        }

        @Override
        public void g(T value) {
            queue.offer(value);
            schedule();
        }

        @Override
        public void d(Throwable throwable) {
            error = throwable;
            done = true;
            schedule();
        }

        @Override
        public void a() {
            done = true;
            schedule();
        }

        @Override
        public void e() {
            disposed = true;
            f4.b_2.a(upstream);
            f4.b_2.a(task);
        }

        void schedule() {
            if (getAndIncrement() == 0) {
                f4.b_2.c(task, scheduler.b(this));
            }
        }

        @Override
        public void run() {
            int missed = 1;
            do {
                for (;;) {
                    if (disposed) {
                        queue.clear();
                        return;
                    }
                    boolean terminated = done;
                    T value = queue.poll();
                    if (value == null) {
                        if (terminated) {
                            disposed = true;
                            if (error != null) {
                                downstream.d(error);
                            } else {
                                downstream.a();
                            }
                            return;
                        }
                        break;
                    }
                    downstream.g(value);
                }
                missed = addAndGet(-missed);
            } while (missed != 0);
        }
    }
}
