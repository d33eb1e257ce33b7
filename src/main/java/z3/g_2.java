package z3;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.rx.operators.FromCallableObservable;
import app.rx.operators.IntervalObservable;
import app.rx.operators.LambdaObserver;
import app.rx.operators.ObserveOnObservable;
import app.rx.operators.UnsubscribeOnObservable;

/**
 * Observable: a stream of values that ends with completion or an error.
 */
public abstract class g_2<T> implements h_2<T> {

    /** Emits the value the callable returns when subscribed, or its error. */
    public static <T> g_2<T> m(Callable<? extends T> callable) {
        return new FromCallableObservable<T>(callable);
    }

    /** Emits 0, 1, 2, ... once every period until disposed. */
    public static g_2<Long> p(long period, TimeUnit unit) {
        return new IntervalObservable(period, unit);
    }

    @Override
    public final void a(i_2<? super T> observer) {
        B(observer);
    }

    protected abstract void B(i_2<? super T> observer);

    /** Subscribes to this Observable on the given scheduler. */
    public final g_2<T> C(j_2 scheduler) {
        return new UnsubscribeOnObservable<T>(this, scheduler);
    }

    /** Delivers values and terminal events on the given scheduler. */
    public final g_2<T> r(j_2 scheduler) {
        return new ObserveOnObservable<T>(this, scheduler);
    }

    public final c4.b_2 x() {
        return z(LambdaObserver.EMPTY_CONSUMER, LambdaObserver.ON_ERROR_MISSING);
    }

    public final c4.b_2 y(e4.d_2<? super T> onNext) {
        return z(onNext, LambdaObserver.ON_ERROR_MISSING);
    }

    public final c4.b_2 z(e4.d_2<? super T> onNext, e4.d_2<? super Throwable> onError) {
        LambdaObserver<T> observer = new LambdaObserver<T>(onNext, onError, LambdaObserver.EMPTY_ACTION);
        a(observer);
        return observer;
    }
}
