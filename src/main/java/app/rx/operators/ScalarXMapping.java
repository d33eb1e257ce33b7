package app.rx.operators;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScalarXMapping
{
    public static <T, U> z3.g_2<U> scalarXMap(T value, e4.e_2<? super T, ? extends z3.h_2<? extends U>> mapper) {
        return p4.a_2.m(new ScalarXMapObservable<T, U>(value, mapper));
    };

    /**
     * Returns false only when source is not a Callable, and then the caller must subscribe
     * normally. On every other path observer has already been signalled, so true means nothing
     * more may be sent to it.
     */
    public static <T, R> boolean tryScalarXMap(
            z3.h_2<T> source,
            z3.i_2<? super R> observer, e4.e_2<? super T,
                    ? extends z3.h_2<? extends R>> mapper)
    {
        if (source instanceof Callable) {
            z3.h_2<? extends R> r;
            Object t;
            try {
                // A null from call() counts as an empty source: the mapper is not invoked and
                // observer is passed to f4.c_2.a.
                t = ((Callable<T>)source).call();
                if (t != null) {
                    r = g4.b_2.c(mapper.a((T) t), "The mapper returned a null ObservableSource");
                } else {
                    r = null;
                }
            }
            catch (Throwable ex) {
                d4.b_2.b(ex);
                f4.c_2.c(ex, observer);
                return true;
            }
            if (t == null) {
                f4.c_2.a(observer);
                return true;
            }
            // When the mapped source is also a Callable, its value is read here and sent through a
            // ScalarDisposable without subscribing to it.
            if (r instanceof Callable) {
                R u;
                try {
                    u = ((Callable<R>)r).call();
                }
                catch (Throwable ex) {
                    d4.b_2.b(ex);
                    f4.c_2.c(ex, observer);
                    return true;
                }
                if (u == null) {
                    f4.c_2.a(observer);
                    return true;
                }
                ScalarDisposable<R> sd = new ScalarDisposable<R>(observer, u);
                // observer must receive sd before run() so that it can call h or e first and
                // change the state that run checks.
                observer.c(sd);
                sd.run();
            } else {
                r.a(observer);
            }
            return true;
        }
        return false;
    }

    /**
     * State kept in the AtomicInteger: 0 means ready to emit, 1 means the value waits to be taken
     * by b, 2 means run is emitting it, and 3 means done or disposed.
     */
    public static final class ScalarDisposable<T> extends AtomicInteger implements h4.a_2<T>, Runnable
    {
        final z3.i_2<? super T> observer;
        final T value;

        public ScalarDisposable(z3.i_2<? super T> observer, T value)
        {
            this.observer = observer;
            this.value = value;
        }

        public T b() throws Exception
        {
            // Hands out the value once. The state then moves to 3, so later calls return null and
            // isEmpty reports true.
            if (get() == 1) {
                lazySet(3);
                return value;
            }
            return null;
        }

        public void clear() {
            lazySet(3);
        }

        public void e() {
            set(3);
        }

        public boolean f(T t) {
            throw new UnsupportedOperationException("Should not be called!");
        }

        public int h(int mode)
        {
            // Accepts only when bit 1 is set. From then on the value is taken through b, and run
            // does nothing because the state is no longer 0.
            if ((mode & 1) != 0) {
                lazySet(1);
                return 1;
            }
            return 0;
        }

        public boolean isEmpty() {
            return get() != 1;
        }

        public void run()
        {
            // The compareAndSet makes run emit at most once, even if it races with e.
            if ((get() == 0) && (compareAndSet(0, 2))) {
                this.observer.g(this.value);
                // If e was called while g ran, the state is already 3 and a is skipped.
                if (get() == 2) {
                    lazySet(3);
                    this.observer.a();
                }
            }
        }
    }

    /**
     * Wraps a value known at creation. The mapper runs on every subscription, not at construction.
     */
    static final class ScalarXMapObservable<T, R> extends z3.g_2<R> {
        final T source;
        final e4.e_2<? super T, ? extends z3.h_2<? extends R>> mapper;

        ScalarXMapObservable(T source, e4.e_2<? super T, ? extends z3.h_2<? extends R>> mapper)
        {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public void B(z3.i_2<? super R> observer)
        {
            z3.h_2<? extends R> r;
            try {
                r = g4.b_2.c(this.mapper.a(this.source), "The mapper returned a null ObservableSource");
            }
            catch (Throwable error) {
                f4.c_2.c(error, observer);
                return;
            }
            if (r instanceof Callable) {
                R u;
                try {
                    u = ((Callable<R>)r).call();
                }
                catch (Throwable error) {
                    d4.b_2.b(error);
                    f4.c_2.c(error, observer);
                    return;
                }
                if (u == null) {
                    f4.c_2.a(observer);
                    return;
                }
                ScalarXMapping.ScalarDisposable<R> sd = new ScalarXMapping.ScalarDisposable<R>(observer, u);

                observer.c(sd);

                sd.run();
            } else {
                r.a(observer);
            }
        }
    }
}
