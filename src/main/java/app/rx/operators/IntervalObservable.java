package app.rx.operators;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Emits 0, 1, 2, ... from a timer thread, the first after one period, until disposed.
 */
public final class IntervalObservable extends z3.g_2<Long> {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable run) {
            Thread thread = new Thread(run, "RxIntervalThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    final long period;
    final TimeUnit unit;

    public IntervalObservable(long period, TimeUnit unit) {
        this.period = period;
        this.unit = unit;
    }

    @Override
    public void B(z3.i_2<? super Long> observer) {
        IntervalObserver ticker = new IntervalObserver(observer);
        observer.c(ticker);
        final Future<?> future = TIMER.scheduleAtFixedRate(ticker, period, period, unit);
        f4.b_2.f(ticker, new c4.b_2() {
            @Override
            public void e() {
                future.cancel(false);
            }
        });
    }

    static final class IntervalObserver extends AtomicReference<c4.b_2> implements c4.b_2, Runnable {
        final z3.i_2<? super Long> downstream;
        long count;

        IntervalObserver(z3.i_2<? super Long> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void run() {
            if (get() != f4.b_2.DISPOSED) {
                downstream.g(count++);
            }
        }

        @Override
        public void e() {
            f4.b_2.a(this);
        }
    }
}
