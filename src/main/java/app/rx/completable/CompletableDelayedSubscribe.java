package app.rx.completable;

import f4.e_2;

import java.util.concurrent.atomic.AtomicReference;

import z3.c_2;
import z3.d_2;
import z3.j_2;

public final class CompletableDelayedSubscribe extends z3.b_2 {
    final d_2 source;

    final j_2 mapper;

    public CompletableDelayedSubscribe(d_2 source, j_2 mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    protected void g(final c_2 actual) {
        DelayedObserver delayedObserver = new DelayedObserver(actual, source);
        // Downstream receives its handle before the mapper is called, so it can dispose even if
        // run() executes at once.
        actual.c(delayedObserver);
        // the source is subscribed from run(), once the mapper executes the task
        c4.b_2 d = mapper.b(delayedObserver);
        // The mapper's result is kept in sequentialDisposable, so e() can also release the pending
        // task.
        delayedObserver.sequentialDisposable.b(d);
    }

    static final class DelayedObserver
            extends AtomicReference<c4.b_2>
            implements c_2, c4.b_2, Runnable {

        final c_2 downstream;

        final d_2 source;

        final e_2 sequentialDisposable;

        DelayedObserver(c_2 downstream, d_2 source) {
            this.downstream = downstream;
            this.source = source;
            this.sequentialDisposable = new e_2();
        }

        @Override
        public void a() {
            downstream.a();
        }

        @Override
        public void c(c4.b_2 disposable) {
            f4.b_2.f(this, disposable);
        }

        @Override
        public void d(final Throwable throwable) {
            downstream.d(throwable);
        }

        @Override
        public void e() {
            f4.b_2.a(this);
            sequentialDisposable.e();
        }

        @Override
        public void run() {
            source.a(this);
        }
    }
}
