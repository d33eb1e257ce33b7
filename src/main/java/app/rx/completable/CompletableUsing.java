package app.rx.completable;

import java.util.concurrent.atomic.AtomicReference;

import z3.c_2;
import z3.d_2;
import z3.j_2;

public final class CompletableUsing extends z3.b_2 {
    final d_2 source;

    final j_2 mapper;

    public CompletableUsing(d_2 source, j_2 mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    protected void g(final c_2 actual) {
        source.a(new UsingObserver(actual, mapper));
    }

    // Terminal events are handed to the mapper as a task; run() forwards them downstream.
    static final class UsingObserver extends AtomicReference<c4.b_2> implements c_2, c4.b_2, Runnable {
        final c_2 downstream;
        final j_2 mapper;
        Throwable error;

        UsingObserver(c_2 downstream, j_2 mapper) {
            this.downstream = downstream;
            this.mapper = mapper;
        }

        @Override
        public void a() {
            f4.b_2.c(this, mapper.b(this));
        }

        @Override
        public void c(c4.b_2 disposable) {
            // Downstream receives this object, not the source's disposable, so e() from downstream
            // goes through this reference.
            if (f4.b_2.f(this, disposable)) {
                downstream.c(this);
            }
        }

        @Override
        public void d(Throwable throwable) {
            this.error = throwable;
            f4.b_2.c(this, mapper.b(this));
        }

        @Override
        public void e() {
            f4.b_2.a(this);
        }

        @Override
        public void run() {
            // error is cleared after it is read, so a second run() call would forward a() rather
            // than the same error again.
            Throwable throwable = error;
            if (throwable != null) {
                error = null;
                downstream.d(throwable);
            } else {
                downstream.a();
            }
        }
    }
}
