package app.rx.operators;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScalarXMapping
{
    public static <T, U> Observable<U> scalarXMap(T value, Function<? super T, ? extends ObservableSource<? extends U>> mapper) {
        return RxJavaPlugins.onAssembly(new ScalarXMapObservable<T, U>(value, mapper));
    };

    /**
     * Returns false only when source is not a Callable, and then the caller must subscribe
     * normally. On every other path observer has already been signalled, so true means nothing
     * more may be sent to it.
     */
    public static <T, R> boolean tryScalarXMap(
            ObservableSource<T> source,
            Observer<? super R> observer, Function<? super T,
                    ? extends ObservableSource<? extends R>> mapper)
    {
        if (source instanceof Callable) {
            ObservableSource<? extends R> r;
            Object t;
            try {
                // A null from call() counts as an empty source: the mapper is not invoked and
                // observer is passed to EmptyDisposable.complete.
                t = ((Callable<T>)source).call();
                if (t != null) {
                    r = ObjectHelper.requireNonNull(mapper.apply((T) t), "The mapper returned a null ObservableSource");
                } else {
                    r = null;
                }
            }
            catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                EmptyDisposable.error(ex, observer);
                return true;
            }
            if (t == null) {
                EmptyDisposable.complete(observer);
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
                    Exceptions.throwIfFatal(ex);
                    EmptyDisposable.error(ex, observer);
                    return true;
                }
                if (u == null) {
                    EmptyDisposable.complete(observer);
                    return true;
                }
                ScalarDisposable<R> sd = new ScalarDisposable<R>(observer, u);
                // observer must receive sd before run() so that it can call requestFusion or
                // dispose first and change the state that run checks.
                observer.onSubscribe(sd);
                sd.run();
            } else {
                r.subscribe(observer);
            }
            return true;
        }
        return false;
    }

    /**
     * State kept in the AtomicInteger: 0 means ready to emit, 1 means the value waits to be taken
     * by poll, 2 means run is emitting it, and 3 means done or disposed.
     */
    public static final class ScalarDisposable<T> extends AtomicInteger implements QueueDisposable<T>, Runnable
    {
        final Observer<? super T> observer;
        final T value;

        public ScalarDisposable(Observer<? super T> observer, T value)
        {
            this.observer = observer;
            this.value = value;
        }

        public T poll() throws Exception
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

        public void dispose() {
            set(3);
        }

        public boolean isDisposed() {
            return get() == 3;
        }

        public boolean offer(T t) {
            throw new UnsupportedOperationException("Should not be called!");
        }

        public boolean offer(T v1, T v2) {
            throw new UnsupportedOperationException("Should not be called!");
        }

        public int requestFusion(int mode)
        {
            // Accepts only when bit 1 is set. From then on the value is taken through poll, and run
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
            // The compareAndSet makes run emit at most once, even if it races with dispose.
            if ((get() == 0) && (compareAndSet(0, 2))) {
                this.observer.onNext(this.value);
                // If dispose was called while onNext ran, the state is already 3 and onComplete
                // is skipped.
                if (get() == 2) {
                    lazySet(3);
                    this.observer.onComplete();
                }
            }
        }
    }

    /**
     * Wraps a value known at creation. The mapper runs on every subscription, not at construction.
     */
    static final class ScalarXMapObservable<T, R> extends Observable<R> {
        final T source;
        final Function<? super T, ? extends ObservableSource<? extends R>> mapper;

        ScalarXMapObservable(T source, Function<? super T, ? extends ObservableSource<? extends R>> mapper)
        {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public void subscribeActual(Observer<? super R> observer)
        {
            ObservableSource<? extends R> r;
            try {
                r = ObjectHelper.requireNonNull(this.mapper.apply(this.source), "The mapper returned a null ObservableSource");
            }
            catch (Throwable error) {
                EmptyDisposable.error(error, observer);
                return;
            }
            if (r instanceof Callable) {
                R u;
                try {
                    u = ((Callable<R>)r).call();
                }
                catch (Throwable error) {
                    Exceptions.throwIfFatal(error);
                    EmptyDisposable.error(error, observer);
                    return;
                }
                if (u == null) {
                    EmptyDisposable.complete(observer);
                    return;
                }
                ScalarXMapping.ScalarDisposable<R> sd = new ScalarXMapping.ScalarDisposable<R>(observer, u);

                observer.onSubscribe(sd);

                sd.run();
            } else {
                r.subscribe(observer);
            }
        }
    }
}
