package app.rx.completable;

import e4.g_2;

import z3.c_2;
import z3.d_2;

public final class CompletableOnErrorWhen extends z3.b_2 {
    final d_2 source;

    final g_2<? super Throwable> predicate;

    public CompletableOnErrorWhen(d_2 source, g_2<? super Throwable> predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    protected void g(c_2 observer) {
        source.a(new OnErrorWhenObserver(observer));
    }

    final class OnErrorWhenObserver implements c_2 {
        private final c_2 downstream;

        OnErrorWhenObserver(c_2 downstream) {
            this.downstream = downstream;
        }

        @Override
        public void a() {
            downstream.a();
        }

        @Override
        public void c(c4.b_2 disposable) {
            downstream.c(disposable);
        }

        @Override
        public void d(final Throwable throwable) {
            boolean rescued;

            try {
                rescued = predicate.a(throwable);
            }
            catch (Throwable t) {
                d4.b_2.b(t);
                downstream.d(new d4.a_2(throwable, t));
                return;
            }

            if (rescued) {
                downstream.a();
            } else {
                downstream.d(throwable);
            }
        }
    }
}
